package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

/** A message status; looked up by its server id. */
@DatabaseTable(tableName = "cas_status")
public class CasStatus extends ServerEntity {
}
