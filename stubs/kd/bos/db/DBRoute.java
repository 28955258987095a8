/* Stand-in for the platform's database route; the stand-in has one database, so one route. */
package kd.bos.db;

public class DBRoute {
}
