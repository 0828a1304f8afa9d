/*
 * Stand-in for the Baidu map SDK's native library (libBaiduMapSDK_v2_4_1.so), which can't be had
 * here. MurApplication loads it before any map is made; the Java stand-ins in stubs/java do the
 * map's work, so this library only has to load.
 */
int baidu_map_stand_in_loaded(void)
{
	return 1;
}
