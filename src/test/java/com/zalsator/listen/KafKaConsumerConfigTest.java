/*
 * Starts one embedded broker with the topics canal and failing, a Spring context from
 * KafKaConsumerConfig and the Listener bean, and one shared producer, all once for the whole
 * class. Listener methods put each batch on static queues that the tests drain with a bounded
 * wait, so delivery happens on consumer threads while assertions run on the test thread. One test
 * checks that an unparsable record does not block later ones. The other checks that a batch whose
 * listener throws is still committed and that polling goes on.
 */
package com.zalsator.listen;

import com.zalsator.anno.KafKaConsumerConfig;
import com.zalsator.anno.KafKaConsumerListener;
import com.zalsator.model.message.CommonMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.PropertySource;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.stereotype.Component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The listen job as Spring joins it: KafKaConsumerConfig finds the listener bean below and feeds it
 * from a real embedded broker.
 */
class KafKaConsumerConfigTest {

    /**
     * A minimal INSERT message; %s is filled with the USER_NAME value, which the handler turns
     * into the key userName.
     */
    private static final String ROW = "{\"type\":\"INSERT\",\"ts\":1700000000000,\"data\":[{\"USER_NAME\":\"%s\"}]}";

    /**
     * Static because Spring creates the listener bean and it holds no reference to the test;
     * blocking queues let the consumer threads hand batches to the test thread.
     */
    private static final BlockingQueue<List<CommonMessage>> received = new LinkedBlockingQueue<>();
    private static final BlockingQueue<List<CommonMessage>> failing = new LinkedBlockingQueue<>();
    /**
     * Counts calls to fail so that only the first call throws.
     */
    private static final AtomicInteger failingCalls = new AtomicInteger();

    private static EmbeddedKafkaBroker broker;
    private static KafkaProducer<String, String> producer;

    /**
     * The test sends to canal and expects the receive method to get those records, so
     * example.topic must resolve to canal here.
     */
    @Component
    @PropertySource({"classpath:example.properties", "classpath:listen.properties"})
    public static class Listener {

        @KafKaConsumerListener(topicId = "${example.topic}", groupId = "${example.group}")
        public void receive(List<CommonMessage> messages) {
            received.add(messages);
        }

        @KafKaConsumerListener(topicId = "failing", groupId = "failing")
        public void fail(List<CommonMessage> messages) {
            failing.add(messages);
            if (failingCalls.incrementAndGet() == 1) {
                throw new IllegalStateException("listener failed");
            }
        }
    }

    @BeforeAll
    static void start() {
        // The broker is started before the context is created, so listeners set up while the
        // context is built have a broker to reach.
        broker = new EmbeddedKafkaBroker(1, false, 1, "canal", "failing");
        broker.afterPropertiesSet();
        // The context is neither kept nor closed; only the producer and the broker are shut down
        // after the tests.
        new AnnotationConfigApplicationContext(KafKaConsumerConfig.class, Listener.class);
        producer = new KafkaProducer<>(Map.of("bootstrap.servers", broker.getBrokersAsString()),
                new StringSerializer(), new StringSerializer());
    }

    @AfterAll
    static void stop() {
        producer.close();
        broker.destroy();
    }

    private static void send(String topic, String userName) {
        // flush waits until the record has been sent, so each call's record reaches the broker
        // before the test goes on.
        producer.send(new ProducerRecord<>(topic, String.format(ROW, userName)));
        producer.flush();
    }

    private static List<CommonMessage> next(BlockingQueue<List<CommonMessage>> queue) throws InterruptedException {
        // poll returns null after 60 seconds without a batch, and the assert turns that into a
        // failure with a message instead of a hang.
        List<CommonMessage> batch = queue.poll(60, TimeUnit.SECONDS);
        assertNotNull(batch, "no batch reached the listener");
        return batch;
    }

    @Test
    void recordsReachTheListenerNormalizedPastABadOne() throws Exception {
        // This record is not JSON; the test passes only if the two valid records after it still
        // reach the listener.
        producer.send(new ProducerRecord<>("canal", "not json"));
        send("canal", "ann");
        send("canal", "bob");

        // The two records may come in one batch or in two, so batches are gathered until at least
        // two messages are held; with a single partition, ann stays ahead of bob.
        List<CommonMessage> messages = new ArrayList<>(next(received));
        while (messages.size() < 2) {
            messages.addAll(next(received));
        }
        assertEquals(Map.of("userName", "ann"), messages.get(0).getData().get(0));
        assertEquals(Map.of("userName", "bob"), messages.get(1).getData().get(0));
        assertNotNull(messages.get(0).getDateTime());
    }

    @Test
    void listenerThatThrowsIsLoggedCommittedAndPollingGoesOn() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is captured with autoflush so the listener's exception text can be found,
        // and it is restored in finally so later output prints normally.
        System.setErr(new PrintStream(log, true));
        try {
            send("failing", "ann");
            next(failing);
            OffsetAndMetadata committed = null;
            // Polls up to 300 times at 100 ms intervals, about 30 seconds, until group failing has
            // a committed offset on partition 0.
            for (int i = 0; i < 300 && committed == null; i++) {
                Thread.sleep(100);
                committed = KafkaTestUtils.getCurrentOffset(broker.getBrokersAsString(), "failing", "failing", 0);
            }
            assertNotNull(committed, "the failed batch was not committed");
            // Offset 1 means the single record at offset 0 counts as handled even though the
            // listener threw.
            assertEquals(1, committed.offset());

            send("failing", "bob");
            // The second call returns normally, and this new record arriving shows the consumer
            // kept polling after the failure.
            assertEquals(Map.of("userName", "bob"), next(failing).get(0).getData().get(0));
            // log::toString builds the captured output as the failure message only if the
            // assertion fails.
            assertTrue(log.toString().contains("listener failed"), log::toString);
        } finally {
            System.setErr(err);
        }
    }
}
