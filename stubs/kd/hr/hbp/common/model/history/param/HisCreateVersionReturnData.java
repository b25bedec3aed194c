/*
 * Stand-in of the host's HR layer result of creating versions: the saved versions besides the
 * failures.
 */
package kd.hr.hbp.common.model.history.param;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class HisCreateVersionReturnData extends HisBaseReturnData {

    private final List<DynamicObject> dataList = new ArrayList<>();

    public List<DynamicObject> getDataList() {
        return dataList;
    }
}
