package v;

import androidx.camera.core.ExtendableBuilder;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.MutableConfig;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.ReadableConfig;

public class j_2 implements ReadableConfig {
    private final Config G;

    public static final class a_2 implements ExtendableBuilder<j_2> {
        private final MutableOptionsBundle a = MutableOptionsBundle.create();

        /**
         * Only options whose ids start with the capture request prefix are copied; the callback
         * returns true so enumeration continues over all of them.
         */
        public static a_2 e(final Config config) {
            a_2 builder = new a_2();
            // Copies every option under the capture request prefix into the new builder
            config.findOptions("camera2.captureRequest.option.", option -> {
                builder.getMutableConfig().insertOption((Config.Option) option, config.getOptionPriority(option), config.retrieveOption(option));
                return true;
            });
            return builder;
        }

        @Override
        public MutableConfig getMutableConfig() {
            return this.a;
        }

        public j_2 build() {
            // Builds the config from the builder's current options, so later edits to the builder
            // are not meant to change the returned object.
            return new j_2(OptionsBundle.from(this.a));
        }
    }

    public j_2(Config config) {
        this.G = config;
    }

    @Override
    public Config getConfig() {
        return this.G;
    }
}
