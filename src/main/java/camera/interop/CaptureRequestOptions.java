/*
 * Holds capture request options as a readable config. A Builder collects options in a mutable
 * bundle, which is filled either through getMutableConfig or by from, which copies each option
 * under the capture request prefix from another config along with its priority. build then turns
 * the bundle into an OptionsBundle for the new object.
 */
package camera.interop;

import androidx.camera.core.ExtendableBuilder;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.MutableConfig;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.ReadableConfig;

public class CaptureRequestOptions implements ReadableConfig {
    private final Config config;

    public static final class Builder implements ExtendableBuilder<CaptureRequestOptions> {
        private final MutableOptionsBundle mutableOptionsBundle = MutableOptionsBundle.create();

        public static Builder from(final Config config) {
            Builder builder = new Builder();
            // Copies every option under the capture request prefix into the new builder
            config.findOptions("camera2.captureRequest.option.", option -> {
                builder.getMutableConfig().insertOption((Config.Option) option, config.getOptionPriority(option), config.retrieveOption(option));
                // Returning true keeps the search going, so every matching option is copied, not
                // just the first.
                return true;
            });
            return builder;
        }

        @Override
        public MutableConfig getMutableConfig() {
            return this.mutableOptionsBundle;
        }

        public CaptureRequestOptions build() {
            return new CaptureRequestOptions(OptionsBundle.from(this.mutableOptionsBundle));
        }
    }

    public CaptureRequestOptions(Config config) {
        this.config = config;
    }

    @Override
    public Config getConfig() {
        return this.config;
    }
}
