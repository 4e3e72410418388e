// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Google Play services,
// which this machine lacks).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** What a sign-in asks for: scopes, and whether the e-mail address is wanted. */
public class GoogleSignInOptions {

    /** Asks for the user's id and basic profile. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(
            Collections.singleton(new Scope("profile")), false);

    private final Set<Scope> scopes;
    private final boolean emailRequested;

    private GoogleSignInOptions(Set<Scope> scopes, boolean emailRequested) {
        this.scopes = Collections.unmodifiableSet(new LinkedHashSet<>(scopes));
        this.emailRequested = emailRequested;
    }

    public Set<Scope> getScopes() {
        return scopes;
    }

    public boolean isEmailRequested() {
        return emailRequested;
    }

    public static final class Builder {
        private final Set<Scope> scopes = new LinkedHashSet<>();
        private boolean emailRequested;

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            emailRequested = options.emailRequested;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            Collections.addAll(this.scopes, scopes);
            return this;
        }

        public Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, emailRequested);
        }
    }
}
