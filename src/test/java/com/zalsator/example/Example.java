/*
 * Drives the listener by hand, with one property file naming both the broker's port and the topic
 * the listener reads. The properties are put into the environment first, then the broker is
 * started, and only then is the context refreshed with the consumer config and the listener, so
 * the listener has a broker to reach. The producer is created last and forwards input until the
 * stream ends.
 */
package com.zalsator.example;

import com.zalsator.anno.KafKaConsumerConfig;
import com.zalsator.anno.KafKaConsumerListener;
import com.zalsator.model.message.CommonMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.stereotype.Component;

/**
 * Runs the listen job end to end. It starts a Kafka broker in the JVM on the address that
 * example.properties names, a Spring context with KafKaConsumerConfig and the listener below, and
 * then plays Canal's part: each non-empty line of standard input, one flat-message JSON, is sent to
 * the topic. Runs until Ctrl-C.
 */
public class Example {

    /**
     * Prints each message of every batch it gets, using the message's toString; topic and group
     * are placeholders for values in example.properties.
     */
    @Component
    public static class PrintListener {

        @KafKaConsumerListener(topicId = "${example.topic}", groupId = "${example.group}")
        public void print(List<CommonMessage> messages) {
            messages.forEach(System.out::println);
        }
    }

    public static void main(String[] args) throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        ConfigurableEnvironment settings = context.getEnvironment();
        // addFirst gives this file precedence over the environment's other property sources, and
        // it must happen before refresh so the values are in place when the beans are built.
        settings.getPropertySources().addFirst(new ResourcePropertySource("classpath:example.properties"));
        String servers = settings.getProperty("kafka.bootstrap-servers");
        String topic = settings.getProperty("example.topic");

        // The port is the text after the last colon of the bootstrap address, e.g. localhost:9092
        // gives 9092; the broker has one node, no controlled shutdown, and one partition for the
        // topic it creates.
        new EmbeddedKafkaBroker(1, false, 1, topic)
                .kafkaPorts(Integer.parseInt(servers.substring(servers.lastIndexOf(':') + 1)))
                .afterPropertiesSet();
        context.register(KafKaConsumerConfig.class, PrintListener.class);
        context.refresh();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of("bootstrap.servers", servers),
                new StringSerializer(), new StringSerializer())) {
            // readLine returns null only at the end of input, which ends the loop and closes the
            // producer; on a console that means reading until the process is stopped.
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (!line.isBlank()) {
                    // Records have no key and the line is sent unchanged, so a line that is not
                    // valid JSON still reaches the topic.
                    producer.send(new ProducerRecord<>(topic, line));
                }
            }
        }
    }
}
