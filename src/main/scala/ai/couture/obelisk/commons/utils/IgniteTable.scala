package ai.couture.obelisk.commons.utils

/**
 * An Ignite table to write: its name, its primary key fields (comma-separated) and the extra
 * CREATE TABLE parameters ("" for none).
 */
class IgniteTable(tableName: String, primaryKeys: String, tableParameters: String = "") extends Serializable {

  def getTableName: String = tableName

  def getPrimaryKeys: String = primaryKeys

  def getTableParameters: String = tableParameters
}
