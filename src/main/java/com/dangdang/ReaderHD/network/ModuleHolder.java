/*
 * Wraps a class for reflective calls: the constructor indexes its public methods by name, then
 * creates one instance through the no-argument constructor, and mInvoke finds a method by name and
 * calls it on that instance.
 */
package com.dangdang.ReaderHD.network;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ModuleHolder {

    /** 被代理对象 */
    private Object object;
    private Class<?> mModuleClass;
    private Map<String, Method> mMethods;

    public ModuleHolder(Class<?> cls) {
        mModuleClass = cls;
        generateMethod(mModuleClass);
        // The map is already filled at this point; if instantiation fails the exception is only
        // printed and object stays null.
        try {
            object = mModuleClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    private void generateMethod(Class<?> cls) {
        mMethods = new HashMap<String, Method>();
        Method[] methods = cls.getMethods();
        // Overloads share a name, so only one Method per name is kept, whichever getMethods lists
        // last.
        for (Method method : methods) {
            mMethods.put(method.getName(), method);
        }
    }

    public Map<String, Method> getMethodsMap() {
        return mMethods;
    }

    public Method getMethod(String name) {
        return mMethods.get(name);
    }

    public Object mInvoke(String methodName, Object... args) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        // An unknown name, or any name after clear, gives null here, so invoke throws
        // NullPointerException.
        Method method = getMethod(methodName);
        return method.invoke(getObject(), args);
    }

    public Class<?> getModuleClass() {
        return mModuleClass;
    }

    public Object getObject() {
        return object;
    }

    public void clear() {
        mMethods.clear();
    }

}
