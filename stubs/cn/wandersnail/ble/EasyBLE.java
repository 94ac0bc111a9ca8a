/*
 * Stand-in for the EasyBLE library's EasyBLE: the builder chain MainApplication calls and
 * initialize(Application). Nothing in the app uses EasyBLE after that, so it keeps nothing.
 */
package cn.wandersnail.ble;

import android.app.Application;

import cn.wandersnail.commons.poster.ThreadMode;

public class EasyBLE {

    public static Builder getBuilder() {
        return new Builder();
    }

    public void initialize(Application application) {
    }

    public static class Builder {

        public Builder setScanConfiguration(ScanConfiguration configuration) {
            return this;
        }

        public Builder setScannerType(ScannerType type) {
            return this;
        }

        public Builder setObserveAnnotationRequired(boolean required) {
            return this;
        }

        public Builder setMethodDefaultThreadMode(ThreadMode mode) {
            return this;
        }

        public EasyBLE build() {
            return new EasyBLE();
        }
    }
}
