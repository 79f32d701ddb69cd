/*
 * Two endpoints under /upstream: one posts back the JSON it received, the other always throws
 * instead of answering.
 */
package com.alvovia.example.gateway;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The upstream that the gateway route calls: this same application, under /upstream.
 */
@RestController
public class UpstreamController {

    @PostMapping("/upstream/echo")
    public Map<String, Object> echo(@RequestBody Map<String, Object> body) {
        // The bound map is returned as it came, so the response carries the same keys and values
        // as the request body.
        return body;
    }

    @GetMapping("/upstream/fail")
    public String fail() {
        throw new IllegalStateException("upstream failure");
    }
}
