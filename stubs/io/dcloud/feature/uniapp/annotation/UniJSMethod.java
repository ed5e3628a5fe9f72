// Stand-in for uni-app's JS-exposed method marker (io.dcloud.feature.uniapp.annotation.UniJSMethod).
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    /** Whether the host must call the method on the UI thread. */
    boolean uiThread() default true;
}
