/*
 * Marks a listener method for KafKaConsumerConfig, with runtime retention so the reflective scan
 * can see it; topicId and groupId may hold ${...} placeholders.
 */
package com.zalsator.anno;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface KafKaConsumerListener {

    String topicId();

    String groupId();

}
