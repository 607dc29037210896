// Stand-in name: VpnForegroundService names the AmneziaWG backend base class backend.AwgBackend.
package backend

typealias AwgBackend = N4.c_2
