/*
 * Starts the Spring Boot application, with component scanning widened to all of com.tormeria
 * rather than only this class's own package.
 */
package com.tormeria.mercury.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

@SpringBootApplication
@ComponentScan(value = {"com.tormeria"})
public class MercuryServerApplication {
    public static void main(String[] args) {
        SpringApplication.run(MercuryServerApplication.class, args);
    }

}
