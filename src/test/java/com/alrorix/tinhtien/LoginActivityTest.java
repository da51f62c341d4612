/*
 * Drives LoginActivity through its views against Firebase Auth and Firestore, with a fresh account
 * per test. The cases cover the empty-field check, a wrong password, an account whose users
 * document has no restaurantId, and a full login that stores the id and opens MainActivity.
 */
package com.alrorix.tinhtien;

import static com.alrorix.tinhtien.TestSupport.await;
import static com.alrorix.tinhtien.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.alrorix.tinhtien.databinding.ActivityLoginBinding;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.UUID;

/** Login through the sign-in stand-in and the users/{uid} document. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * A random address so each test signs up a new account and none finds one left by another.
     */
    private final String email = UUID.randomUUID() + "@atpos.test";
    private final Context app = RuntimeEnvironment.getApplication();

    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static ActivityLoginBinding views(LoginActivity activity) {
        // Binds to the view already set as content, so the test drives the same widgets the
        // activity's listener reads.
        return ActivityLoginBinding.bind(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    private String register(String password, String restaurantId) throws Exception {
        String uid = await(FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)).getUser().getUid();
        // A null restaurantId writes a users document with no fields, which LoginActivity reads as
        // a missing restaurantId.
        await(FirebaseFirestore.getInstance().collection("users").document(uid).set(
                restaurantId == null ? Collections.emptyMap() : Collections.singletonMap("restaurantId", restaurantId)));
        return uid;
    }

    private static void login(ActivityLoginBinding views, String email, String password) {
        views.editEmail.setText(email);
        views.editPassword.setText(password);
        views.btnLogin.performClick();
    }

    @Test
    public void emptyEmailGivesMessage() {
        ActivityLoginBinding views = views(open());

        login(views, "", "secret");
        // The check runs before any Firebase call, so the toast is there right after the click.
        assertEquals("Vui lòng nhập email và mật khẩu", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordAndAccountWithoutRestaurantGiveMessages() throws Exception {
        register("secret", null);
        LoginActivity activity = open();
        ActivityLoginBinding views = views(activity);

        login(views, email, "wrong");
        // The button is enabled again only in the listeners, so its state shows that the sign-in
        // attempt has finished.
        waitFor("refusal", 5000, () -> views.btnLogin.isEnabled());
        // The text after the colon is the exception message returned for a wrong password.
        assertEquals("Đăng nhập thất bại: The password is invalid or the user does not have a password.",
                ShadowToast.getTextOfLatestToast());

        login(views, email, "secret");
        waitFor("no restaurant", 5000, () -> views.btnLogin.isEnabled());
        assertEquals("Tài khoản chưa được gán nhà hàng", ShadowToast.getTextOfLatestToast());
        // Nothing was started and no restaurantId saved, so MainActivity would still send the user
        // back to login.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(app.getSharedPreferences("AtposPrefs", Context.MODE_PRIVATE).contains("restaurantId"));
    }

    @Test
    public void registeredAccountStoresRestaurantAndOpensMainScreen() throws Exception {
        register("secret", "r-login");
        LoginActivity activity = open();

        login(views(activity), email, "secret");
        // isFinishing turns true only on the success path, which calls finish after saving the id.
        waitFor("main screen", 5000, activity::isFinishing);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("r-login", app.getSharedPreferences("AtposPrefs", Context.MODE_PRIVATE).getString("restaurantId", null));
    }
}
