package app.vpn

// The tunnel object goes by these names in the plug-in's files; all of them are NamedSessionHolder.
typealias WgTunnel = NamedSessionHolder
typealias VpnTunnel = NamedSessionHolder
typealias Tunnel = NamedSessionHolder
