/*
 * Registers the platform's event, HTTP client and startup beans in a Spring Boot application, and
 * adds web setup for whichever web stack is running. The servlet configuration puts a FastJSON
 * converter first and adds an argument resolver, return value handler, exception resolver and
 * interceptor. The reactive configuration installs an error handler and fills the Jackson JSON
 * codec slots with FastJSON-based ones. Content registration and the bootstrapper appear only when
 * spring.startup.bootstrap.enable is true. The other top-level beans back off when the application
 * defines its own bean of that type.
 */
package com.alvovia.autoconfigure;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.support.config.FastJsonConfig;
import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;
import com.alvovia.aspect.PaaSHandlerInterceptor;
import com.alvovia.aspect.PaaSReactiveFilter;
import com.alvovia.aspect.PaaSServletFilter;
import com.alvovia.aspect.RequestAspect;
import com.alvovia.aspect.RequestMethodArgumentAspect;
import com.alvovia.aspect.ResponseMethodReturnValueAspect;
import com.alvovia.aspect.reactive.PaaSErrorExceptionHandler;
import com.alvovia.aspect.reactive.RequestReactiveAspect;
import com.alvovia.aspect.servlet.PaaSHandlerExceptionAspect;
import com.alvovia.bean.props.AppProperties;
import com.alvovia.bean.props.BootstrapProperties;
import com.alvovia.bean.props.EventExecutorProperties;
import com.alvovia.content.PaaSBootStrapper;
import com.alvovia.event.BusinessEventDispatcher;
import com.alvovia.event.BusinessEventInitialize;
import com.alvovia.event.BusinessEventPushService;
import com.alvovia.event.BusinessEventThreadFactory;
import com.alvovia.event.ContentRegisterInitialize;
import com.alvovia.event.reactive.ContentRegisterControllerInitialize;
import com.alvovia.listener.PaaSCommandLineRunner;
import com.alvovia.service.HandlerResolveException;
import com.alvovia.service.ModifyRspBodyService;
import com.alvovia.service.impl.DefaultModifyRspBodyServiceImpl;
import com.alvovia.service.impl.MethodArgumentNotValidExceptionResolveImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.Filter;

import org.reactivestreams.Publisher;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.ResourceProperties;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.codec.CodecCustomizer;
import org.springframework.boot.web.reactive.error.ErrorAttributes;
import org.springframework.context.ApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.Order;
import org.springframework.core.codec.Decoder;
import org.springframework.core.codec.Encoder;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.MediaType;
import org.springframework.http.codec.CodecConfigurer;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.lang.Nullable;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.reactive.DispatcherHandler;
import org.springframework.web.reactive.result.view.ViewResolver;
import org.springframework.web.server.WebFilter;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Configuration
@EnableConfigurationProperties(EventExecutorProperties.class)
public class PaaSAutoConfiguration {

    /**
     * Nulls are written as an empty list, empty string, 0 or false rather than left out, so a null
     * Integer field appears as 0. Non-string map keys are written as strings. The servlet
     * converter and the reactive encoder both use this set.
     */
    private final static SerializerFeature[] SERIALIZER_FEATURES = new SerializerFeature[]{
            SerializerFeature.WriteNullListAsEmpty,
            SerializerFeature.WriteNullStringAsEmpty,
            SerializerFeature.WriteNullNumberAsZero,
            SerializerFeature.WriteNullBooleanAsFalse,
            SerializerFeature.WriteNonStringKeyAsString
    };

    @Bean
    @ConditionalOnMissingBean
    public PaaSCommandLineRunner paaSCommandLineRunner() {
        return new PaaSCommandLineRunner();
    }

    @Bean
    @ConditionalOnMissingBean
    public BusinessEventInitialize businessEventInitialize() {
        return new BusinessEventInitialize();
    }

    @Bean
    @ConditionalOnMissingBean
    public BusinessEventDispatcher businessEventDispatcher() {
        return new BusinessEventDispatcher();
    }

    @Bean
    @ConditionalOnMissingBean
    public ExecutorService businessEventExecutorService(EventExecutorProperties executorProperties) {
        // The SynchronousQueue holds no tasks, so each submit goes straight to a thread, and new
        // threads are started up to the maximum pool size. With a maximum of 4 and all 4 busy, a
        // fifth task runs on the submitting thread under CallerRunsPolicy and is not rejected.
        // Threads above the core size exit after the keep-alive time, measured in seconds.
        return new ThreadPoolExecutor(
                executorProperties.getCorePoolSize(),
                executorProperties.getMaximumPoolSize(),
                executorProperties.getKeepAliveTime(),
                TimeUnit.SECONDS, new SynchronousQueue<>(),
                new BusinessEventThreadFactory(executorProperties.getNamePrefix()),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * The names refer to the bean method names above, so renaming either method requires changing
     * them here too.
     */
    @Bean
    @ConditionalOnMissingBean
    @DependsOn({"businessEventDispatcher", "businessEventExecutorService"})
    public BusinessEventPushService businessEventPushService() {
        return new BusinessEventPushService();
    }

    @Bean
    @ConditionalOnMissingBean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    /**
     * Matches only when the property is exactly true; a missing property leaves this bean out.
     */
    @Bean
    @ConditionalOnProperty(name = "spring.startup.bootstrap.enable", havingValue = "true")
    public ContentRegisterInitialize contentRegisterInitialize() {
        return new ContentRegisterInitialize();
    }

    /**
     * Applies only in servlet web applications with DispatcherServlet on the classpath. With
     * proxyBeanMethods off, calling a bean method directly would create a new instance rather than
     * return the bean.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(DispatcherServlet.class)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    @EnableConfigurationProperties({AppProperties.class, BootstrapProperties.class})
    protected static class ServletConfiguration implements WebMvcConfigurer {

        @Resource
        private ApplicationContext applicationContext;
        // Null until configureMessageConverters runs, so addArgumentResolvers depends on being
        // called after it.
        private List<HttpMessageConverter<?>> converters;

        // On by default: the property must be set to something other than true to turn it off. The
        // bean name is the same as in the reactive configuration, as only one of the two applies.
        @ConditionalOnProperty(name = "app.log-request-mapping", havingValue = "true", matchIfMissing = true)
        @Bean("paas-request-aspect")
        public RequestAspect requestAspect() {
            return new RequestAspect();
        }

        @Bean
        @ConditionalOnProperty(name = "spring.startup.bootstrap.enable", havingValue = "true")
        public com.alvovia.event.servlet.ContentRegisterControllerInitialize contentRegisterControllerInitialize(){
            return new com.alvovia.event.servlet.ContentRegisterControllerInitialize();
        }

        @Bean
        @ConditionalOnProperty(name = "spring.startup.bootstrap.enable", havingValue = "true")
        public SmartLifecycle paasBootStrapper(){
            return new PaaSBootStrapper();
        }

        // Like the mapping log above, this filter is on unless the property is set to something
        // other than true.
        @ConditionalOnProperty(name = "app.log-request", havingValue = "true", matchIfMissing = true)
        @Bean
        public Filter paasServletFilter() {
            return new PaaSServletFilter();
        }

        // Registered without a condition, so PaaSHandlerExceptionAspect always finds at least this
        // HandlerResolveException alongside any the application adds.
        @Bean
        public HandlerResolveException handlerMethodArgumentNotValidExceptionResolveException() {
            return new MethodArgumentNotValidExceptionResolveImpl();
        }

        // Only one nested configuration applies at a time, so this and the reactive method of the
        // same name never clash.
        @Bean
        @ConditionalOnMissingBean
        public ModifyRspBodyService modifyRspBodyService() {
            return new DefaultModifyRspBodyServiceImpl();
        }

        @Override
        public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
            FastJsonHttpMessageConverter fjc = new FastJsonHttpMessageConverter();
            List<MediaType> mediaTypes = new ArrayList<>();
            mediaTypes.add(MediaType.APPLICATION_JSON);
            // Restricted to application/json, so other media types go to the converters further
            // down the list.
            fjc.setSupportedMediaTypes(mediaTypes);
            FastJsonConfig fj = new FastJsonConfig();
            // One call with every feature, as each call replaces the features set before.
            fj.setSerializerFeatures(ObjectUtils.addObjectToArray(SERIALIZER_FEATURES, SerializerFeature.DisableCircularReferenceDetect));
            // Makes FastJSON write a Content-Length header with the size of the serialized body.
            fj.setWriteContentLength(true);
            fj.setDateFormat("yyyy-MM-dd HH:mm:ss");
            // The global instance is shared by every FastJSON parse in the JVM, including
            // ResponseBodyAspect and the reactive decoder, so these settings reach those parsers
            // too. Safe mode turns off @type-driven class selection.
            ParserConfig parserConfig = ParserConfig.getGlobalInstance();
            parserConfig.setJacksonCompatible(true);
            parserConfig.setSafeMode(true);
            fj.setParserConfig(parserConfig);
            fjc.setFastJsonConfig(fj);
            // Inserted at index 0, so it is asked before any converter already in the list for
            // application/json.
            converters.add(0, fjc);
            // Keeps the same list object, not a copy, so converters added to it afterwards are
            // also seen by the argument resolver.
            this.converters = converters;
        }

        @Override
        public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
            // Custom resolvers are consulted after Spring's built-in ones, so this one only sees
            // parameters that the built-ins do not claim.
            resolvers.add(new RequestMethodArgumentAspect(converters));
        }

        @Override
        public void addReturnValueHandlers(List<HandlerMethodReturnValueHandler> handlers) {
            handlers.add(new ResponseMethodReturnValueAspect());
        }

        @Override
        public void configureHandlerExceptionResolvers(List<HandlerExceptionResolver> resolvers) {
            // Gets the context so that each exception triggers a fresh lookup of
            // HandlerResolveException beans.
            resolvers.add(new PaaSHandlerExceptionAspect(applicationContext));
        }

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            // Registered without path patterns, so it runs for every mapped request.
            registry.addInterceptor(new PaaSHandlerInterceptor());
        }
    }

    /**
     * Applies only in reactive web applications with DispatcherHandler on the classpath.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(DispatcherHandler.class)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    @EnableConfigurationProperties({AppProperties.class, BootstrapProperties.class})
    protected static class NettyConfiguration {

        @Bean
        @ConditionalOnMissingBean
        public ModifyRspBodyService modifyRspBodyService() {
            return new DefaultModifyRspBodyServiceImpl();
        }

        /**
         * Built as Spring Boot builds its own error handler, and ordered ahead of it.
         */
        @Bean
        @Order(-2)
        public PaaSErrorExceptionHandler paasErrorExceptionHandler(ErrorAttributes errorAttributes, ResourceProperties resourceProperties,
                                                                   ServerProperties serverProperties, ObjectProvider<ViewResolver> viewResolvers,
                                                                   ServerCodecConfigurer serverCodecConfigurer, ApplicationContext applicationContext) {
            PaaSErrorExceptionHandler exceptionHandler = new PaaSErrorExceptionHandler(errorAttributes, resourceProperties,
                    serverProperties.getError(), applicationContext);
            // orderedStream keeps the view resolvers in their declared order, which is the order
            // they are tried in.
            exceptionHandler.setViewResolvers(viewResolvers.orderedStream().collect(Collectors.toList()));
            // Writers and readers come from the server codec configurer, so error bodies go
            // through the same codecs as regular responses.
            exceptionHandler.setMessageWriters(serverCodecConfigurer.getWriters());
            exceptionHandler.setMessageReaders(serverCodecConfigurer.getReaders());
            return exceptionHandler;
        }

        @ConditionalOnProperty(name = "app.log-request-mapping", havingValue = "true", matchIfMissing = true)
        @Bean("paas-request-aspect")
        public RequestReactiveAspect requestAspect() {
            return new RequestReactiveAspect();
        }

        // On unless app.log-request is set to something other than true.
        @ConditionalOnProperty(name = "app.log-request", havingValue = "true", matchIfMissing = true)
        @Bean
        public WebFilter webFilter() {
            return new PaaSReactiveFilter();
        }

        @Bean
        @ConditionalOnProperty(name = "spring.startup.bootstrap.enable", havingValue = "true")
        public ContentRegisterControllerInitialize contentRegisterControllerInitialize(){
            return new ContentRegisterControllerInitialize();
        }

        @Bean
        @ConditionalOnProperty(name = "spring.startup.bootstrap.enable", havingValue = "true")
        public SmartLifecycle paasBootStrapper(){
            return new PaaSBootStrapper();
        }

        @Configuration
        public static class JsonConfiguration {

            @Bean
            public CodecCustomizer jsonCodecCustomizer() {
                // Fills the default Jackson JSON decoder and encoder slots with the FastJSON-based
                // classes below, so the default JSON reader and writer use them.
                return configurer -> {
                    CodecConfigurer.DefaultCodecs codecs = configurer.defaultCodecs();
                    codecs.jackson2JsonDecoder(new JsonDecoder());
                    codecs.jackson2JsonEncoder(new JsonEncoder());
                };
            }

            public static class JsonEncoder implements Encoder<Object> {

                @Override
                public boolean canEncode(ResolvableType elementType, MimeType mimeType) {
                    // Claims every type, but only for JSON (+json included) or an unnamed MIME type,
                    // so writers for other formats, such as event streams, keep theirs.
                    return null == mimeType || MimeTypeUtils.APPLICATION_JSON.isCompatibleWith(mimeType) || mimeType.getSubtype().endsWith("+json");
                }

                @Override
                public Flux<DataBuffer> encode(Publisher<?> inputStream, DataBufferFactory bufferFactory, ResolvableType elementType, MimeType mimeType, Map<String, Object> hints) {
                    // A single value from a Mono is encoded as itself; the elements of any other
                    // publisher are collected and encoded as one JSON array.
                    if (inputStream instanceof Mono) {
                        // An empty Mono produces an empty Flux, so nothing is written.
                        return Mono.from(inputStream).map((value) -> encodeValue(value, bufferFactory)).flux();
                    } else {
                        // Nothing is written until the publisher completes. Flux 1, 2, 3 becomes
                        // one buffer holding [1,2,3], and an empty Flux becomes [].
                        return Flux.from(inputStream).collectList().map((values) -> encodeValue(values, bufferFactory)).flux();
                    }
                }

                @Override
                public List<MimeType> getEncodableMimeTypes() {
                    // Lists only application/json, although canEncode also accepts +json subtypes
                    // and a null MIME type.
                    return Collections.singletonList(MimeTypeUtils.APPLICATION_JSON);
                }

                /**
                 * One value at a time, as the event stream writer encodes each event's data.
                 */
                @Override
                public DataBuffer encodeValue(Object value, DataBufferFactory bufferFactory, ResolvableType valueType, @Nullable MimeType mimeType, @Nullable Map<String, Object> hints) {
                    return encodeValue(value, bufferFactory);
                }

                private DataBuffer encodeValue(Object value, DataBufferFactory bufferFactory) {
                    // Drops any property named hibernateLazyInitializer, in any letter case, and
                    // keeps all others.
                    PropertyFilter propertyFilter = (object, name, fieldValue) -> {
                        if (name.equalsIgnoreCase("hibernateLazyInitializer")) {
                            return false;
                        }
                        return true;
                    };
                    // The buffer grows as the bytes are written, so its default capacity does not
                    // limit the body size.
                    DataBuffer buffer = bufferFactory.allocateBuffer();
                    // Circular reference detection stays on here, unlike in the servlet converter,
                    // so an object met twice is written as a FastJSON reference.
                    byte[] bytes = JSON.toJSONBytes(value, propertyFilter, SERIALIZER_FEATURES);
                    buffer.write(bytes);
                    return buffer;
                }
            }

            public static class JsonDecoder implements Decoder<Object> {

                @Override
                public boolean canDecode(ResolvableType elementType, MimeType mimeType) {
                    // Accepts every type and MIME type; which bodies reach it depends on the
                    // readers ordered ahead of it.
                    return true;
                }

                @Override
                public Flux<Object> decode(Publisher<DataBuffer> inputStream, ResolvableType elementType, MimeType mimeType, Map<String, Object> hints) {
                    // Always yields at most one element: the whole body decoded as a single
                    // object.
                    return decodeToMono(inputStream, elementType, mimeType, hints).flux();
                }

                @Override
                public Mono<Object> decodeToMono(Publisher<DataBuffer> inputStream, ResolvableType elementType, MimeType mimeType, Map<String, Object> hints) {
                    // join concatenates all incoming buffers into one, so the full body is held in
                    // memory before parsing. A body that parses to null, such as the literal null,
                    // fails with a NullPointerException.
                    return DataBufferUtils.join(inputStream).flatMap((dataBuffer) -> Mono.just(Objects.requireNonNull(decode(dataBuffer, elementType, mimeType, hints))));
                }

                @Override
                public List<MimeType> getDecodableMimeTypes() {
                    return Collections.singletonList(MimeTypeUtils.APPLICATION_JSON);
                }

                @Override
                public Object decode(DataBuffer buffer, ResolvableType targetType, @Nullable MimeType mimeType, @Nullable Map<String, Object> hints) {
                    // The readable bytes are copied out, as the joined buffer may be direct and have no
                    // backing array.
                    byte[] bytes = new byte[buffer.readableByteCount()];
                    buffer.read(bytes);
                    // The joined buffer is released once its bytes are copied, as nothing reads it
                    // afterwards.
                    DataBufferUtils.release(buffer);
                    // Only the raw class is used, so generic parameters are lost: a List<User>
                    // target parses to a list of JSONObject.
                    return JSON.parseObject(bytes, targetType.getRawClass());
                }
            }
        }
    }
}
