/*
 * At startup, finds each method annotated with KafKaConsumerListener on Component classes under
 * the configured package prefix and gives it its own Kafka consumer and polling thread. Each
 * consumer combines the shared kafka.* settings with the annotation's group and topic, both
 * resolved against the Spring Environment. Its thread polls records, converts each value to a
 * CommonMessage through MessageHandler, and passes the batch to the annotated method on the bean
 * taken from the application context. It then commits offsets: asynchronously after a normal
 * return, synchronously when the reflective call throws. The listener method therefore has to
 * accept a single List argument.
 */
package com.zalsator.anno;

import com.zalsator.handler.MessageHandler;
import com.zalsator.model.message.CommonMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Import registers MessageHandler as a bean, which the autowired messageHandler field depends on.
 */
@Configuration
@Import(MessageHandler.class)
public class KafKaConsumerConfig {


    private static final Logger log = LoggerFactory.getLogger(KafKaConsumerConfig.class);

    @Autowired
    private MessageHandler messageHandler;

    /**
     * Spring fails startup if any of these kafka.* placeholders cannot be resolved, and the values
     * are put as they are into the Properties of every consumer built below.
     */
    @Value("${kafka.bootstrap-servers}")
    private String bootstrapServers;

    @Value("${kafka.enableAutoCommit}")
    private String enableAutoCommit;

    @Value("${kafka.autoCommitIntervalMs}")
    private String autoCommitIntervalMs;

    @Value("${kafka.sessionTimeoutMs}")
    private String sessionTimeoutMs;

    @Value("${kafka.autoOffsetReset}")
    private String autoOffsetReset;

    /**
     * These two are bound as int, so their properties must hold whole numbers.
     */
    @Value("${kafka.maxPollRecords}")
    private int maxPollRecords;

    @Value("${kafka.maxPollIntervalMs}")
    private int maxPollIntervalMs;

    @Value("${kafka.keyDeserializer}")
    private String keyDeserializer;

    @Value("${kafka.valueDeserializer}")
    private String valueDeserializer;

    @Value("${kafka.reflectionsPrefix}")
    private String reflectionsPrefix;

    @Autowired
    private Environment environment;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Runs once after injection, and each annotated method found here yields one consumer thread
     * that lasts for the life of the application.
     */
    @PostConstruct
    public void scan() {

        Reflections reflections = new Reflections(reflectionsPrefix);
        Set<Class<?>> classes = reflections.getTypesAnnotatedWith(Component.class);
        classes.stream().peek(c -> {
            //获取类中声明的所有方法
            Method[] methods = c.getDeclaredMethods();
            // Only methods declared on the class itself are checked, not inherited ones; the
            // terminal collect calls exist only to make the lazy streams run their peek actions.
            Arrays.stream(methods).filter(m -> m.isAnnotationPresent(KafKaConsumerListener.class)).peek(m -> {
                this.consumerActive(m, applicationContext.getBean(c));
            }).collect(Collectors.toList());
        }).collect(Collectors.toList());
    }

    private void consumerActive(Method method, Object obj) {

        KafKaConsumerListener annotation = method.getAnnotation(KafKaConsumerListener.class);

        Properties props = new Properties();
        // Placeholders such as ${...} in the annotation are replaced from the Environment, and
        // ones that cannot be resolved are left as written.
        String groupId = environment.resolvePlaceholders(annotation.groupId());

        props.put("bootstrap.servers", bootstrapServers);
        props.put("group.id", groupId);
        props.put("enable.auto.commit", enableAutoCommit);// 自动提交
        props.put("auto.commit.interval.ms", autoCommitIntervalMs);// 提交间隔
        props.put("session.timeout.ms", sessionTimeoutMs);
        props.put("auto.offset.reset", autoOffsetReset);//latest earliest none
        props.put("max.poll.records", maxPollRecords);
        props.put("max.poll.interval.ms", maxPollIntervalMs);
        props.put("key.deserializer", keyDeserializer);
        props.put("value.deserializer", valueDeserializer);

        // The consumer is subscribed on the calling thread and afterwards used only by the thread
        // started below.
        KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(props);

        String topicId = environment.resolvePlaceholders(annotation.topicId());
        consumer.subscribe(Arrays.asList(topicId));

        // Every consumer thread gets the same name, and its loop has no exit condition.
        new Thread(() -> {
            while (true) {
                //拉取数据 最多等待100毫秒
                ConsumerRecords<String, String> msgList = consumer.poll(100);
                // Empty polls are skipped, so the listener receives an empty list only when no record
                // of the poll could be converted.
                if (null != msgList && msgList.count() > 0) {

                    List<CommonMessage> commonMessageList = new ArrayList<>();

                    //循环转换数据东西
                    for (ConsumerRecord<String, String> record : msgList) {

                        try {
                            //非差异化统一数据结构
                            CommonMessage commonMessage = this.messageHandler.handler(record.value());
                            commonMessageList.add(commonMessage);
                        } catch (RuntimeException e) {
                            // A record that cannot be converted is logged and skipped, so this thread
                            // goes on with the rest of the poll.
                            log.error("***Unexpected error***" + e + "*******");
                        }
                    }
                    // Offsets are committed in both branches, so once the group resumes from its
                    // committed positions the batch is skipped even if the listener failed.
                    try {
                        //这里是反射执行相应方法
                        method.invoke(obj,commonMessageList);

                        //执行异步提交
                        consumer.commitAsync();

                        log.info("\u5f02\u6b65\u63d0\u4ea4\u4e86");

                    }catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {

                        consumer.commitSync();
                        log.info("\u540c\u6b65\u63d0\u4ea4\u4e86");
                        // For InvocationTargetException, getCause is the listener's own exception;
                        // for the other two exception types it may be null.
                        log.error("***Unexpected error***" +e.getCause() +"*******");
                    }
                }
            }
        }, "KafkaThread").start();
    }
}
