/*
 * Stand-in of the host's HR layer history result: the records that failed, and their messages
 * keyed by each failed record's id.
 */
package kd.hr.hbp.common.model.history.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HisBaseReturnData {

    private final List<DynamicObject> failDataList = new ArrayList<>();
    private final Map<Long, List<String>> failMsg = new HashMap<>();

    public boolean hasError() {
        return !failDataList.isEmpty();
    }

    public List<DynamicObject> getFailDataList() {
        return failDataList;
    }

    public Map<Long, List<String>> getFailMsg() {
        return failMsg;
    }
}
