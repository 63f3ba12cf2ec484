// Stand-in for the Acp permission library (com.mylhyl:acp), which no registry serves: the asked
// permissions and the texts of its dialogs.
package com.mylhyl.acp;

public class AcpOptions {
    String[] permissions = new String[0];
    /**
     * Only the permissions are read here (by this stub's Acp); the message and button texts are
     * stored but no dialog shows them.
     */
    String deniedMessage, deniedCloseBtn, deniedSettingBtn, rationalMessage, rationalBtn;

    public static class Builder {
        private final AcpOptions options = new AcpOptions();

        public Builder setPermissions(String... permissions) {
            options.permissions = permissions;
            return this;
        }

        public Builder setDeniedMessage(String text) {
            options.deniedMessage = text;
            return this;
        }

        public Builder setDeniedCloseBtn(String text) {
            options.deniedCloseBtn = text;
            return this;
        }

        public Builder setDeniedSettingBtn(String text) {
            options.deniedSettingBtn = text;
            return this;
        }

        public Builder setRationalMessage(String text) {
            options.rationalMessage = text;
            return this;
        }

        public Builder setRationalBtn(String text) {
            options.rationalBtn = text;
            return this;
        }

        public AcpOptions build() {
            return options;
        }
    }
}
