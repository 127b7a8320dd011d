/*
 * Publishes each DataFrame row to a Kafka topic as an unkeyed JSON string. Rows are collected to
 * the driver and sent asynchronously by one producer; callbacks record the first send error, which
 * is rethrown after flush, and the producer is closed in every case.
 */
package ai.couture.obelisk.commons.io

import org.apache.kafka.clients.producer.{Callback, KafkaProducer, ProducerRecord, RecordMetadata}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, struct, to_json}
import java.util.Properties
import java.util.concurrent.atomic.AtomicReference

object DFToKafka {

  def putDF(df: DataFrame,
            kafkaProps: Properties,
            topic: String
           ): Unit = {

    // Packing all columns into one struct makes to_json emit one object per row, e.g. id=1, name=a
    // becomes {"id":1,"name":"a"}.
    val allColumnsStruct = struct(df.columns.map(colName => col(colName)): _*)

    val jsonStringDF = df.withColumn("value", to_json(allColumnsStruct))
      .select("value")

    val producer = new KafkaProducer[String, String](kafkaProps)
    val firstFailure = new AtomicReference[Exception](null)

    try {
      jsonStringDF.collect().foreach { row =>
        val jsonString = row.getAs[String]("value")

        val record = new ProducerRecord[String, String](topic, jsonString)

        producer.send(record, new Callback {
          override def onCompletion(metadata: RecordMetadata, exception: Exception): Unit = {
            if (exception == null) {
              println(s"Message sent successfully to topic: ${metadata.topic()}, " +
                s"partition: ${metadata.partition()}, offset: ${metadata.offset()}, timestamp: ${metadata.timestamp()}")
            } else {
              firstFailure.compareAndSet(null, exception)
            }
          }
        })
      }
      // flush blocks until every send completes, so all callbacks have run before the recorded
      // error is checked.
      producer.flush()
      val failure = firstFailure.get()
      if (failure != null) {
        throw new RuntimeException(s"Failed to send message: ${failure.getMessage}", failure)
      }
    } catch {
      // This also catches the RuntimeException thrown above, so a send failure arrives wrapped
      // twice.
      case e: Exception =>
        throw new RuntimeException(s"Kafka Producer Error: ${e.getMessage}", e)
    } finally {
      producer.close()
    }
  }

}
