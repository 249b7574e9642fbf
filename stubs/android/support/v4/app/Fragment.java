package android.support.v4.app;

/**
 * Empty stand-in for the support library's Fragment, only so that Glide 3, which overloads
 * Glide.with(...) for it, compiles and loads. The app itself uses AndroidX fragments.
 */
public class Fragment {
}
