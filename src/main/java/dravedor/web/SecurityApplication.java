/*
 * Boots the Spring application from main and adds one bean to its context, an HttpBootFilter made
 * with the no-argument constructor, which every test class here starts.
 */
package dravedor.web;

import dravedor.web.service.HttpBootFilter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class SecurityApplication {

    public static void main(String[] args) {
        SpringApplication.run(SecurityApplication.class, args);
    }

    @Bean
    public HttpBootFilter httpBootFilter() {
        return new HttpBootFilter();
    }
}
