package de.milaro.core.base;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;

/**
 * Some annotations as well as one corresponding helper method.
 */
public class Annotations {

	/**
	 * Annotation that specifies a timeout (in ms) for a specific class. Can be overridden by {@link MethodTimeoutAnnotation}.
	 */
	@Target(ElementType.TYPE)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface ClassTimeoutAnnotation {
		/**
		 * Replaces the default timeout for every method of the annotated class unless a method or
		 * parameter timeout applies.
		 */
		long timeoutMillis();
	}

	/**
	 * Annotation that specifies a timeout (in ms) for a specific method.
	 */
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface MethodTimeoutAnnotation {
		long timeoutMillis();
	}

	/**
	 * Units for a ParameterTimeoutAnnotation; values are converted to milliseconds.
	 */
	public static enum TimeScale {
		MICROSECONDS, MILLISECONDS, SECONDS, MINUTES
	}

	/*
	 * Annotation that marks a parameter as timeout (in the given time scale, plus the default timeout). Overrides class and method timeouts.
	 */
	@Target(ElementType.PARAMETER)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface ParameterTimeoutAnnotation {
		TimeScale timescale();
	}

	/**
	 * Annotation that specifies, that method should not be a property. As per default, getters are auto-detected. getX is the property x.
	 */
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface NoProperty {
	}

	/**
	 * Returns the timeout for a method call: the default timeout, replaced by a class timeout, then by a method timeout, then by the value of an
	 * annotated timeout parameter (converted to ms) plus the default timeout.
	 */
	public static long getAnnotationTimeout(Method method, Object[] args, long defaultTimeout) {
		// class timeout
		long timeout = defaultTimeout;

		ClassTimeoutAnnotation ct = method.getDeclaringClass().getAnnotation(ClassTimeoutAnnotation.class);
		if (ct != null)
			timeout = ct.timeoutMillis();

		// method timeout
		MethodTimeoutAnnotation mt = method.getAnnotation(MethodTimeoutAnnotation.class);
		if (mt != null)
			timeout = mt.timeoutMillis();

		for (int i = 0; i < method.getParameterTypes().length; i++) {
			for (Annotation annotation : method.getParameterAnnotations()[i]) {
				if (annotation instanceof ParameterTimeoutAnnotation) {
					// Only Long and Integer arguments are accepted; a null or other type is
					// skipped with a warning and the timeout so far is kept.
					if (args[i] instanceof Long) {
						timeout = (Long) args[i];
					} else if (args[i] instanceof Integer) {
						timeout = (Integer) args[i];
					} else {
						System.err.println("WARNING: timeout annotation found on method " + method + " parameter " + i + " is neither an int nor a long and therefore cannot be used as timeout parameter");
						continue;
					}

					// transform into millis:
					switch (((ParameterTimeoutAnnotation) annotation).timescale()) {
					case MICROSECONDS:
						// Integer division, so a value below 1000 microseconds becomes 0 ms before
						// the default is added.
						timeout /= 1000;
						break;
					case MILLISECONDS:
						// nothing
						break;
					case SECONDS:
						timeout *= 1000;
						break;
					case MINUTES:
						// Example: 2 minutes gives 2 * 60000 = 120000 ms, then defaultTimeout is
						// added.
						timeout *= 60 * 1000;
						break;
					}

					// The parameter value extends the default instead of replacing it: 5 SECONDS
					// with default 1000 gives 6000 ms. When several parameters carry the
					// annotation, the last one wins.
					timeout += defaultTimeout;
				}
			}
		}

		return timeout;
	}

}
