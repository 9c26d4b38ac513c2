package com.zaldedor.cas.synchronization.service;

import com.zaldedor.cas.log.app.exception.SmopaException;

/**
 * How the sync worker and the RestManager report to the service, which passes each report on to
 * its clients as a Message (what = type).
 */
public interface WorkerToServiceIfc {

	void message(int type, String msg);

	void message(int type, int syncCount, int affectedRows, String msg);

	void message(int type, int syncCount, int syncTotal);

	void message(int type, int progress);

	void message(int type);

	void exception(SmopaException e);
}
