/*
 * Tests the SQLite layer. SqliteOpenHelperFactory must create a helper that creates its schema
 * through the callback and writes and reads rows. SqliteStatementWrapper must bind each parameter
 * type to a compiled statement and run inserts, updates and single-value queries on an in-memory
 * database.
 */
package sqlite

import android.database.sqlite.SQLiteDatabase

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SqliteTest {
  @Test
  fun factoryOpensADatabaseToWriteAndRead() {
    val callback = object : SupportSQLiteOpenHelper.Callback(1) {
      override fun onCreate(db: SupportSQLiteDatabase) = db.execSQL("CREATE TABLE t (a TEXT)")
      override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
    val config = SupportSQLiteOpenHelper.Configuration.builder(RuntimeEnvironment.getApplication()).name("t.db").callback(callback).build()
    // The helper opens t.db on the first database access, which runs onCreate for version 1.
    val helper = SqliteOpenHelperFactory().create(config)
    helper.writableDatabase.execSQL("INSERT INTO t VALUES (?)", arrayOf<Any>("hi"))
    helper.readableDatabase.query("SELECT a FROM t").use { it.moveToFirst(); assertEquals("hi", it.getString(0)) }
    helper.close()
  }

  @Test
  fun wrappersBindAndExecute() {
    val db = SQLiteDatabase.create(null)
    db.execSQL("CREATE TABLE t (a INTEGER, b TEXT, c REAL, d BLOB)")
    val insert = SqliteStatementWrapper(db.compileStatement("INSERT INTO t VALUES (?, ?, ?, ?)"))
    insert.bindLong(1, 7)
    insert.bindString(2, "s")
    insert.bindDouble(3, 1.5)
    insert.bindBlob(4, byteArrayOf(1))
    // executeInsert returns the new rowid: 1 for the first row and 2 for the second.
    assertEquals(1L, insert.executeInsert())
    // Only parameter 2 is rebound; the others keep their earlier values, so the second row is 7,
    // null, 1.5, [1].
    insert.bindNull(2)
    assertEquals(2L, insert.executeInsert())
    val update = SqliteStatementWrapper(db.compileStatement("UPDATE t SET a = ? WHERE b IS NULL"))
    update.bindLong(1, 9)
    // The update matches the one row whose b is null and reports one changed row.
    assertEquals(1, update.executeUpdateDelete())
    // After the update the column sums to 7 + 9 = 16.
    assertEquals(16L, SqliteStatementWrapper(db.compileStatement("SELECT sum(a) FROM t")).simpleQueryForLong())
    db.rawQuery("SELECT a, b, c, d FROM t ORDER BY rowid", null).use { rows ->
      val read = generateSequence { rows.takeIf { it.moveToNext() } }.map { listOf(it.getLong(0), it.getString(1), it.getDouble(2), it.getBlob(3).toList()) }.toList()
      assertEquals(listOf(listOf(7L, "s", 1.5, listOf<Byte>(1)), listOf(9L, null, 1.5, listOf<Byte>(1))), read)
    }
  }
}
