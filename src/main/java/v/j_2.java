package v;

import w.x_2;

import z.I_2;
import z.k0_2;
import z.l0_2;
import z.p0_2;
import z.t0_2;

public class j_2 implements t0_2 {
    private final I_2 G;

    public static final class a_2 implements x_2 {
        private final l0_2 a = l0_2.Z();

        /**
         * Only options whose ids start with the capture request prefix are copied; the callback
         * returns true so enumeration continues over all of them.
         */
        public static a_2 e(final I_2 config) {
            a_2 builder = new a_2();
            // Copies every option under the capture request prefix into the new builder
            config.d("camera2.captureRequest.option.", option -> {
                builder.a().H(option, config.a(option), config.h(option));
                return true;
            });
            return builder;
        }

        @Override
        public k0_2 a() {
            return this.a;
        }

        public j_2 d() {
            // Builds the config from the builder's current options, so later edits to the builder
            // are not meant to change the returned object.
            return new j_2(p0_2.Y(this.a));
        }
    }

    public j_2(I_2 config) {
        this.G = config;
    }

    @Override
    public I_2 q() {
        return this.G;
    }
}
