/*
 * Runtime-retained annotation, readable by reflection, giving a module's name plus three boolean
 * flags that default to false.
 */
package module.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NativeModuleRegistration {
    String name();

    boolean isCxxModule() default false;

    boolean canOverrideExistingModule() default false;

    boolean needsEagerInit() default false;
}
