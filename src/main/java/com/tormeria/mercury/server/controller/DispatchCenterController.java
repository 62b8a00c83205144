/*
 * Maps page routes to view names. Each handler completes a Mono with a template name (index,
 * login, login2, edit, add) for the view resolver to render. The class is a plain @Controller, so
 * the strings are read as view names, not response bodies.
 */
package com.tormeria.mercury.server.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

import reactor.core.publisher.Mono;

@Controller
public class DispatchCenterController {

    @RequestMapping("/mercury")
    public Mono<String> indexPage() {
        // Mono.create with an immediate success emits the one name and completes, like Mono.just.
        return Mono.create(monoSink -> monoSink.success("index"));
    }


    @RequestMapping("/login")
    public Mono<String> login() {
        return Mono.create(monoSink -> monoSink.success("login"));
    }

    @RequestMapping("/login2")
    public Mono<String> login2() {
        return Mono.create(monoSink -> monoSink.success("login2"));
    }


    @RequestMapping("/goEditPage")
    public Mono<String> goEditPage() {
        return Mono.create(monoSink -> monoSink.success("edit"));
    }

    @RequestMapping("/add")
    public Mono<String> goAddPage() {
        return Mono.create(monoSink -> monoSink.success("add"));
    }



}
