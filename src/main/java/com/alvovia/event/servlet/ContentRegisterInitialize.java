/*
 * Handles a context-registration event by building a child Spring context from the package of the
 * event's class, refreshing it, announcing it to the root context, then passing its bean factory
 * to PaaSListableBeanFactory.
 */
package com.alvovia.event.servlet;

import com.alvovia.content.PaaSListableBeanFactory;
import com.alvovia.event.ContentRegisterControllerEvent;
import com.alvovia.event.ContextRegisterEvent;

import java.util.HashMap;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.ClassUtils;

public class ContentRegisterInitialize implements ApplicationListener<ContextRegisterEvent> {

	@Override
	public void onApplicationEvent(ContextRegisterEvent registerEvent) {
		Class<?> registerClass = registerEvent.getContentRegisterClass();
		
		ApplicationContext parentContext = registerEvent.getApplicationContext();
		// A context supplied with the event is reused, and it must not be refreshed yet, because
		// these contexts allow only one refresh.
		AnnotationConfigApplicationContext registerContext = registerEvent.getRefApplicationContext();
		if(null == registerContext) {
			registerContext = new AnnotationConfigApplicationContext();
		}		
		registerContext.setDisplayName(registerClass.getName());
		registerContext.setParent(parentContext);
		// The cast requires the parent's environment to be configurable, so the child uses the
		// parent's property sources and profiles.
		registerContext.setEnvironment((ConfigurableEnvironment)parentContext.getEnvironment());
		// Parent and environment are set before the scan, which evaluates the components'
		// conditions, and all three before refresh, because refresh builds the beans from them.
		registerContext.scan(ClassUtils.getPackageName(registerClass));
		registerContext.refresh();	
		
		// The event carries the new child, the root context and an empty map, and is published on
		// the root rather than the parent.
		registerEvent.getRootApplicationContext().publishEvent(new ContentRegisterControllerEvent(registerContext, registerEvent.getRootApplicationContext(), new HashMap<>()));
		
		//注意：统一容器接管到此为止
		//后续功能仅对paas容器生效
		PaaSListableBeanFactory.putBeanFactory(registerContext.getBeanFactory());
	}

}
