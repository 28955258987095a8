package kd.bos.db;

/** Stand-in for the platform's database route; the stand-in has one database, so one route. */
public class DBRoute {
}
