package android.support.v4.app;

/**
 * Empty stand-in for the support library's FragmentActivity, only so that Glide 3, which
 * overloads Glide.with(...) for it, compiles and loads (the verifier needs it to be an Activity,
 * as the real one is). The app itself uses AndroidX activities.
 */
public class FragmentActivity extends android.app.Activity {
}
