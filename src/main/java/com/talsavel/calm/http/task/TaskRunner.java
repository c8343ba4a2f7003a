/*
 * Holds a task and starts it; execute just forwards to the task's execute.
 */
package com.talsavel.calm.http.task;

public class TaskRunner {

    private BaseHttpTask task;

    public TaskRunner(BaseHttpTask task){
        this.task = task;
    }

    public void execute(){
        task.execute();
    }
}
