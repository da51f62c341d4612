/*
 * Signs a user in with email and password through Firebase Auth, then reads the Firestore users
 * document keyed by the signed-in uid. Only a non-empty restaurantId in that document is saved
 * under AtposPrefs and leads on to MainActivity, which reads the same key to decide whether to
 * stay open. Every other outcome keeps this screen, enables the button again and shows a toast.
 */
package com.alrorix.tinhtien;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alrorix.tinhtien.databinding.ActivityLoginBinding;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * Đăng nhập bằng email và mật khẩu; restaurantId của tài khoản (users/{uid}) được lưu vào
 * AtposPrefs rồi mở MainActivity.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";

    private ActivityLoginBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.btnLogin.setOnClickListener(v -> login());
    }

    private void login() {
        // The email is trimmed but the password is taken exactly as typed, so spaces in a password
        // still count.
        String email = binding.editEmail.getText().toString().trim();
        String password = binding.editPassword.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "Vui lòng nhập email và mật khẩu", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled so a second tap cannot start a parallel sign-in; each outcome that keeps this
        // screen enables it again.
        binding.btnLogin.setEnabled(false);
        // onSuccessTask starts the Firestore read only after sign-in succeeds, and a failure in
        // either step reaches the one failure listener below. The listeners are bound to the
        // activity, so they are dropped when it stops.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                .onSuccessTask(result -> FirebaseFirestore.getInstance()
                        .collection("users")
                        .document(result.getUser().getUid())
                        .get())
                .addOnSuccessListener(this, user -> {
                    String restaurantId = user.getString("restaurantId");
                    // getString gives null when the field is absent, as for a users document with
                    // no fields, and isEmpty treats null and an empty string alike.
                    if (TextUtils.isEmpty(restaurantId)) {
                        binding.btnLogin.setEnabled(true);
                        Toast.makeText(this, "Tài khoản chưa được gán nhà hàng", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Log.d(TAG, "Đăng nhập thành công, nhà hàng: " + restaurantId);
                    getSharedPreferences("AtposPrefs", MODE_PRIVATE).edit()
                            .putString("restaurantId", restaurantId)
                            .apply();
                    startActivity(new Intent(this, MainActivity.class));
                    // Finishing takes the login screen off the back stack, so Back from
                    // MainActivity does not return here.
                    finish();
                })
                .addOnFailureListener(this, e -> {
                    Log.e(TAG, "Đăng nhập thất bại", e);
                    binding.btnLogin.setEnabled(true);
                    Toast.makeText(this, "Đăng nhập thất bại: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
    }
}
