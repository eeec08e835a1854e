// Stand-in for the support library's activity base class, which the app's code names under this
// obfuscated name and which no served jar holds. A plain Activity with no members of its own.
package android.support.v7.app;

public class c extends android.app.Activity {
}
