/*
 * Records each name delivered by a "greeting" business event and serves every name recorded so far
 * over GET, in arrival order.
 */
package com.alvovia.example.module;

import com.alvovia.event.annotations.BusinessEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OrderController {

    /**
     * Copy-on-write, since events may be delivered on other threads while requests read the list.
     */
    private final List<String> greetings = new CopyOnWriteArrayList<>();

    @GetMapping("/orders/greetings")
    public List<String> greetings() {
        // The live list is returned, and duplicate names are kept.
        return greetings;
    }

    @BusinessEventListener("greeting")
    public void onGreeting(String name) {
        greetings.add(name);
    }
}
