/*
 * Starts the application by loading every applicationContext*.xml found anywhere on the classpath
 * into one Spring context. It then registers a JVM shutdown hook that calls destroy on each
 * ServiceBean in that context.
 */
package drametro.thrift;

import drametro.thrift.spring.ServiceBean;

import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;

@SuppressWarnings("resource")
public class Main {

    @SuppressWarnings("resource")
    public static void main(String[] args) {

        final ClassPathXmlApplicationContext context =
                new ClassPathXmlApplicationContext("classpath*:applicationContext*.xml");

        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                Map<String, ServiceBean> map = context.getBeansOfType(ServiceBean.class);
                for (Map.Entry<String, ServiceBean> entry : map.entrySet()) {
                    try {
                        // Each bean is destroyed on its own, so an exception is printed and the
                        // loop goes on to the next bean instead of stopping.
                        entry.getValue().destroy();
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
