/*
 * Holds integer-keyed context entries, such as principal, credential or transaction data, that
 * travel between client and server with an invocation. Callers add, read or pop entries by id, and
 * toString lists every pair.
 */
package pku.as.container.invocation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServiceContext implements Serializable {

    private static final long serialVersionUID = -100001L;

    public static final int PRINCIPAL_ID = 1001;
    public static final int CREDENTIAL_ID = 1002;
    public static final int TRANSACTION_ID = 1003;
    public static final int EJB_METADATA_ID = 1004;
    public static final int CLUSTER_ID = 1005;
    public static final int EJB_HANDLE_ID  =1006;

    private Map<Integer, Object> contextMap;
    /**
     * 构造函数
     */
    public ServiceContext() {
        contextMap = new HashMap<Integer, Object>();
    }
    /**
     * Keeps the given map itself, not a copy, so later changes through either reference are seen
     * by both; a null map makes every later call throw NullPointerException.
     */
    public ServiceContext(Map<Integer, Object> map){

        this.contextMap = map;
    }

    /**
     * 添加服务上下文内容
     *
     * @param id   上下文ID
     * @param data 上下文内容
     */
    public void addContext(int id, Object data) {

        // Adding under an id that already exists replaces its earlier data.
        contextMap.put(new Integer(id), data);

    }

    /**
     * 获取制定上下文ID的上下文内容
     *
     * @param id = 上下文ID
     * @return id对应的上下文内容
     */
    public Object getContext(int id) {

        return contextMap.get(new Integer(id));

    }

    /**
     * 获取制定ID的上下文内容，并从集合中删除
     *
     * @param id 上下文ID
     * @return id对应的上下文内容
     */
    public Object popContext(int id) {

        // Returns null when the id is absent, the same as when it is mapped to null.
        return contextMap.remove(new Integer(id));

    }

    /**
     * 判断集合是否为空
     *
     * @return boolean 是否为空
     */
    public boolean isEmpty() {

        return contextMap.isEmpty();

    }

    public String toString() {

        StringBuffer sb = new StringBuffer("ServiceContext:");
        Iterator it = contextMap.keySet().iterator();
        while (it.hasNext()) {

            Integer key = (Integer) it.next();
            // Pairs follow the map's own iteration order; for one entry 1003 mapped to "tx" the
            // result is "ServiceContext: <1003> tx " with a single trailing space.
            sb.append(" <" + key.toString() + "> "
                      + getContext(key.intValue()));
            sb.append(" ");
        }

        return sb.toString();

    }
}
