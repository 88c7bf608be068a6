/*
 * Base for classes that reach a type only by its name through reflection. Each constructor
 * resolves the class with Class.forName. It then creates an instance, through the no-argument
 * constructor or a chosen signature, or it adopts an existing object after a type check.
 * Subclasses then call public methods on the held object, or static methods on any named class,
 * through the invoke helpers. Every checked reflection exception these methods catch is rethrown
 * as ReflectionException, so callers handle a single type.
 */
package co.ab180.airbridge.internal.util.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ReflectiveWrapper {
    /**
     * Holds the wrapped object; each constructor either sets it or throws.
     */
    private Object instance;
    private Class clazz;

    public ReflectiveWrapper(String className) throws ReflectionException {
        try {
            clazz = Class.forName(className);
            // Class.newInstance needs an accessible no-argument constructor, and any exception
            // that constructor throws propagates unwrapped because it is not among the caught
            // types.
            instance = clazz.newInstance();
        } catch (ClassNotFoundException exception) {
            throw new ReflectionException(exception);
        } catch (IllegalAccessException exception) {
            throw new ReflectionException(exception);
        } catch (InstantiationException exception) {
            throw new ReflectionException(exception);
        }
    }

    public ReflectiveWrapper(String className, Object instance) throws ReflectionException {
        try {
            clazz = Class.forName(className);
            // isInstance is false for null, so a null instance is rejected here just like an
            // object of the wrong type.
            if (clazz.isInstance(instance)) {
                this.instance = instance;
            } else {
                throw new ReflectionException("Instance type is not same as class name that you provided");
            }
        } catch (ClassNotFoundException exception) {
            throw new ReflectionException(exception);
        }
    }

    public Class getWrappedClass() {
        return clazz;
    }

    public Object getInstance() {
        return instance;
    }

    public ReflectiveWrapper(String className, Class<?>[] params, Object[] args) throws ReflectionException {
        try {
            clazz = Class.forName(className);
            // getConstructor finds only public constructors whose declared parameter types equal
            // params exactly. An exception thrown inside the constructor arrives as
            // InvocationTargetException and is wrapped below.
            instance = clazz.getConstructor(params).newInstance(args);
        } catch (ClassNotFoundException exception) {
            throw new ReflectionException(exception);
        } catch (NoSuchMethodException exception) {
            throw new ReflectionException(exception);
        } catch (IllegalAccessException exception) {
            throw new ReflectionException(exception);
        } catch (InvocationTargetException exception) {
            throw new ReflectionException(exception);
        } catch (InstantiationException exception) {
            throw new ReflectionException(exception);
        }
    }

    protected Object invoke(String methodName) throws ReflectionException {
        try {
            // getMethod finds only public methods, inherited ones included, so this needs a public
            // no-argument method with this name.
            final Method method = clazz.getMethod(methodName);
            return method.invoke(instance);
        } catch (NoSuchMethodException exception) {
            throw new ReflectionException(exception);
        } catch (IllegalAccessException exception) {
            throw new ReflectionException(exception);
        } catch (InvocationTargetException exception) {
            // An exception thrown by the called method itself arrives here as
            // InvocationTargetException and is passed on inside ReflectionException.
            throw new ReflectionException(exception);
        }
    }

    protected Object invokeWithArgs(String methodName, Class<?>[] parameters, Object[] args) throws ReflectionException {
        try {
            Method method = clazz.getMethod(methodName, parameters);
            // parameters select the overload, and args must match them in count and type.
            // Otherwise Method.invoke throws IllegalArgumentException, which is unchecked and not
            // caught here.
            return method.invoke(instance, args);
        } catch (NoSuchMethodException exception) {
            throw new ReflectionException(exception);
        } catch (IllegalAccessException exception) {
            throw new ReflectionException(exception);
        } catch (InvocationTargetException exception) {
            throw new ReflectionException(exception);
        }
    }

    protected static Object invokeStatic(String className, String method) throws ReflectionException {
        try {
            Class clazz = Class.forName(className);
            // A null receiver works only for static methods, and on an instance method
            // Method.invoke throws NullPointerException, which is not wrapped.
            return clazz.getMethod(method).invoke(null);
        } catch (ClassNotFoundException exception) {
            throw new ReflectionException(exception);
        } catch (NoSuchMethodException exception) {
            throw new ReflectionException(exception);
        } catch (IllegalAccessException exception) {
            throw new ReflectionException(exception);
        } catch (InvocationTargetException exception) {
            throw new ReflectionException(exception);
        }
    }

    protected static Object invokeStaticWithArgs(String className, String methodName, Class[] parameters, Object[] args) throws ReflectionException {
        try {
            Class clazz = Class.forName(className);
            // parameters choose the overload as in invokeWithArgs, and the null receiver again
            // limits this to static methods.
            return clazz.getMethod(methodName, parameters).invoke(null, args);
        } catch (ClassNotFoundException exception) {
            throw new ReflectionException(exception);
        } catch (NoSuchMethodException exception) {
            throw new ReflectionException(exception);
        } catch (IllegalAccessException exception) {
            throw new ReflectionException(exception);
        } catch (InvocationTargetException exception) {
            throw new ReflectionException(exception);
        }
    }
}
