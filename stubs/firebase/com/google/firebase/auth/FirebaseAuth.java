package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for Firebase Authentication (a sign-in service, not rebuilt here): it holds the
 * accounts that its caller registered in this process and signs in with them, refusing an
 * unknown email or a wrong password.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, String[]> accounts = new ConcurrentHashMap<>(); // email -> {password, uid}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Any password is taken here, even an empty one; Firebase Authentication refuses one
        // shorter than six characters.
        String[] account = {password, UUID.randomUUID().toString().replace("-", "")};
        if (accounts.putIfAbsent(email, account) != null) {
            return Tasks.forException(new FirebaseException("The email address is already in use by another account."));
        }
        return Tasks.forResult(() -> new FirebaseUser(account[1]));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String[] account = accounts.get(email);
        if (account == null) {
            return Tasks.forException(new FirebaseException("There is no user record corresponding to this identifier."));
        }
        if (!account[0].equals(password)) {
            return Tasks.forException(new FirebaseException("The password is invalid or the user does not have a password."));
        }
        return Tasks.forResult(() -> new FirebaseUser(account[1]));
    }
}
