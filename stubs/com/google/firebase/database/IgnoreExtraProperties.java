// Stand-in for the Realtime Database's IgnoreExtraProperties: the stand-in DataSnapshot always
// ignores stored keys that a record class has no field for.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
