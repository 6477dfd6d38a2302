/*
 * Describes one batch of queue items submitted through TaskDirector: an id, the entries to
 * enqueue, and a length that taskList fills in on request.
 */
package com.jk39.crawlingengine.director;

import com.galroren.serialization.protobuf.ProtoEntity;
import com.galroren.serialization.protobuf.ProtoMember;

import java.util.List;

public class CrawlingTask extends ProtoEntity {

    /**
     * Only the id carries a ProtoMember tag; protos and taskLen are set locally.
     */
    @ProtoMember(1)
    private String taskId;
    
    private List<ProtoEntity> protos;
    
    private Long taskLen;

    public String getTaskId() {
        return taskId;
    }

    public List<ProtoEntity> getProtos() {
        return protos;
    }

    public Long getTaskLen() {
        return taskLen;
    }

    public CrawlingTask setTaskId(String value) throws Exception {
        // The id "task" would make TaskDirector's per-task queue name equal its task-list name
        // (queue plus _task), so it is rejected.
        if("task".equals(value)) {
            throw new Exception("taskId *NOT* task string.");
        }
        this.taskId = value;
        return this;
    }

    public CrawlingTask setProtos(List<ProtoEntity> value) {
        this.protos = value;
        return this;
    }

    public CrawlingTask setTaskLen(Long value) {
        this.taskLen = value;
        return this;
    }

    public boolean isSame(CrawlingTask task) {
        return this.taskId.equals(task.taskId);
    }   
}
