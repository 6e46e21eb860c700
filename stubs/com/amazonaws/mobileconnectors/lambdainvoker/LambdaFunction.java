// Stand-in for com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction of aws-android-sdk-lambda,
// which is not served here: marks an interface method as an AWS Lambda function.
package com.amazonaws.mobileconnectors.lambdainvoker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LambdaFunction {
    /** Name of the function to invoke; empty means the method's name. */
    String functionName() default "";
}
