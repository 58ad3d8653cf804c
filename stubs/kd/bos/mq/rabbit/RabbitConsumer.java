/* Stand-in for the host platform's kd.bos.mq.rabbit.RabbitConsumer: only its callback type. */
package kd.bos.mq.rabbit;

public class RabbitConsumer {
    public interface AckedCallBack {
        void call();
    }
}
