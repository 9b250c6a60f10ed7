package com.bratenex.data

import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

/**
 * DNS aramasindan yalniz IPv4 adreslerini donuyoruz; hic IPv4 yoksa
 * sistemin dondurdugune dokunmuyoruz.
 */
object IPv4OnlyDns : Dns {
    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        val all = Dns.SYSTEM.lookup(hostname)
        val v4 = all.filterIsInstance<Inet4Address>()
        // Falling back to all addresses keeps IPv6-only hosts reachable instead of returning an
        // empty list.
        return v4.ifEmpty { all }
    }
}
