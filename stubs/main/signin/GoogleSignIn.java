// Stand-in for Google Sign-In (Play services auth, not available here): picks one of the device's Google accounts and issues an unsigned ID token for it.
package signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import com.alibaba.fastjson2.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public final class GoogleSignIn {

    public static final class SignInAccount {
        /** JWT with an unsigned payload of email, name and picture. */
        public String idToken;
    }

    /**
     * Offers the device's Google accounts; the picked one, or null when there is none or the user
     * cancels, reaches result on the UI thread.
     */
    public static void signIn(Activity activity, Consumer<SignInAccount> result) {
        AccountManager manager = AccountManager.get(activity);
        android.accounts.Account[] accounts = manager.getAccountsByType("com.google");
        if (accounts.length == 0) {
            result.accept(null);
            return;
        }
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Choose an account")
                .setItems(names, (dialog, which) -> result.accept(toSignInAccount(activity, manager, accounts[which])))
                .setOnCancelListener(dialog -> result.accept(null))
                .show();
    }

    private static SignInAccount toSignInAccount(Activity activity, AccountManager manager, android.accounts.Account account) {
        String name = manager.getUserData(account, "name");
        JSONObject claims = new JSONObject();
        claims.put("email", account.name);
        claims.put("name", name != null ? name : account.name.split("@")[0]);
        claims.put("picture", writeAvatar(activity, account.name));
        SignInAccount signIn = new SignInAccount();
        // Real Google ID tokens are RS256-signed and carry iss, aud, sub and exp; this one has alg
        // none, an empty signature and only email, name and picture.
        signIn.idToken = encode("{\"alg\":\"none\"}") + "." + encode(claims.toJSONString()) + ".";
        return signIn;
    }

    /**
     * The profile picture is a local PNG in one colour derived from the account; null if it cannot
     * be written.
     */
    private static String writeAvatar(Activity activity, String email) {
        File file = new File(activity.getCacheDir(), "avatar_" + Integer.toHexString(email.hashCode()) + ".png");
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.HSVToColor(new float[]{Math.floorMod(email.hashCode(), 360), 0.5f, 0.8f}));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return null;
        }
        return Uri.fromFile(file).toString();
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
