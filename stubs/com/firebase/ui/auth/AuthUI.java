// Stand-in for FirebaseUI's sign-in screen, part of a sign-in service that is not rebuilt here:
// the intent it builds names the screen's providers, logo and theme; the sign-in itself goes
// through the stand-in FirebaseAuth.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * FirebaseUI rejects a provider given twice in setAvailableProviders, while this builder keeps
 * duplicates.
 */
public class AuthUI {
    private static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }
    }

    public static class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();
        private Integer logo = null;
        private Integer theme = null;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            for (IdpConfig config : idpConfigs) {
                providers.add(config.providerId);
            }
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Intent build() {
            // FirebaseUI's build gives an intent that starts its own sign-in activity; this one
            // only names an action and carries the choices as extras.
            Intent intent = new Intent(ACTION_SIGN_IN);
            intent.putStringArrayListExtra("providers", providers);
            if (logo != null) {
                intent.putExtra("logo", (int) logo);
            }
            if (theme != null) {
                intent.putExtra("theme", (int) theme);
            }
            return intent;
        }
    }
}
