/*
 * Caches one result string per request id in the ReqResult table. A load returns null when no row
 * exists, and a save overwrites any earlier result.
 */
package app.data;

import com.lanmenix.entity.ReqResult;

class ReqResultStore {

    static String loadReqResult(String requestId) {
        ReqResult rq = DaoHolder.reqResultDao().load(requestId);
        return rq == null ? null : rq.getResult();
    }

    static void saveReqResult(String requestId, String result) {
        ReqResult rq = new ReqResult(requestId, result);
        DaoHolder.reqResultDao().insertOrReplace(rq);
    }
}
