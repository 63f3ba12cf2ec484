/*
 * Abstract Runnable for MQTT work items that carry a name and an int priority; the constructor
 * routes both through the setters, and subclasses supply run().
 */
package com.xm.xm_mqtt;

/**
 * <pre>
 *     desc   : 任务的基础类
 * </pre>
 */
public abstract class MqttTask implements Runnable {
    private String name;
    private int priority;

    public MqttTask(String name, int priority) {
        setName(name);
        setPriority(priority);
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setName(String name) {
        this.name = name;
    }
}
