/*
 * Answers GET /hello with a greeting that names the caller's User-Agent, after publishing the name
 * as a "greeting" business event, which the order module's listener records.
 */
package com.alvovia.example.servlet;

import com.alvovia.aspect.CurrentRequest;
import com.alvovia.event.BusinessEventPushService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HelloController {

    @Autowired
    private BusinessEventPushService businessEventPushService;

    @GetMapping("/hello")
    public String hello(@RequestParam String name) {
        // The cast to Object selects which pushMessage overload is called.
        businessEventPushService.pushMessage("greeting", (Object) name, true);
        return "hello " + name + " from " + CurrentRequest.getHeader("User-Agent");
    }
}
