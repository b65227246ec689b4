package com.torsatec.android;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads split-tunnel entries into IPv4 networks, turns them into the routes a tunnel adds, and
 * writes AmneziaWG AllowedIPs in canonical form.
 */
final class Routing {
    interface Resolver { InetAddress[] resolve(String host) throws Exception; }

    /**
     * An IPv4 network: address holds the 32 address bits with the host bits cleared.
     */
    record Cidr(long address, int prefix) {
        static Cidr of(long address, int prefix) { return new Cidr(address & mask(prefix), prefix); }
        long end() { return address | (~mask(prefix) & 0xFFFFFFFFL); }
        @Override public String toString() {
            return (address >>> 24) + "." + (address >>> 16 & 255) + "." + (address >>> 8 & 255) + "." + (address & 255) + "/" + prefix;
        }
    }

    private static final Pattern IPV4 = Pattern.compile("([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})(?:/([0-9]{1,2}))?");
    /** A host name has at least one letter, so a mistyped address is not looked up. */
    private static final Pattern HOST = Pattern.compile("(?=.*[a-zA-Z])[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.?");

    private static long mask(int prefix) { return prefix == 0 ? 0 : 0xFFFFFFFFL << (32 - prefix) & 0xFFFFFFFFL; }

    /**
     * Entries are separated by commas, spaces or new lines. Host names keep only their IPv4
     * addresses, each as a /32; repeated networks are listed once.
     */
    static List<Cidr> resolve(String entries, Resolver resolver) {
        List<Cidr> result = new ArrayList<>();
        for (String entry : entries.trim().split("[,\\s]+")) {
            if (entry.isEmpty()) continue;
            List<Cidr> found = new ArrayList<>();
            Matcher address = IPV4.matcher(entry);
            if (address.matches()) found.add(parse(address, entry));
            else if (HOST.matcher(entry).matches()) {
                try {
                    for (InetAddress item : resolver.resolve(entry))
                        if (item instanceof Inet4Address) found.add(Cidr.of(bits(item.getAddress()), 32));
                } catch (Exception failure) {
                    throw new IllegalArgumentException("Не удалось найти адрес " + entry, failure);
                }
                if (found.isEmpty()) throw new IllegalArgumentException("Нет IPv4-адреса для " + entry);
            } else throw new IllegalArgumentException("Неверная запись: " + entry);
            for (Cidr cidr : found) if (!result.contains(cidr)) result.add(cidr);
        }
        return result;
    }

    private static Cidr parse(Matcher address, String entry) {
        long bits = 0;
        for (int group = 1; group <= 4; group++) {
            int octet = Integer.parseInt(address.group(group));
            if (octet > 255) throw new IllegalArgumentException("Неверная запись: " + entry);
            bits = bits << 8 | octet;
        }
        int prefix = address.group(5) == null ? 32 : Integer.parseInt(address.group(5));
        if (prefix > 32) throw new IllegalArgumentException("Неверная запись: " + entry);
        return Cidr.of(bits, prefix);
    }

    private static long bits(byte[] address) {
        long bits = 0;
        for (byte octet : address) bits = bits << 8 | (octet & 255);
        return bits;
    }

    /**
     * "Only" mode routes the entries' networks. Bypass mode routes everything else: the smallest
     * list of aligned networks that covers 0.0.0.0/0 less the entries.
     */
    static List<Cidr> routes(List<Cidr> cidrs, boolean bypass) {
        if (!bypass) return new ArrayList<>(cidrs);
        List<Cidr> sorted = new ArrayList<>(cidrs);
        sorted.sort(Comparator.comparingLong(Cidr::address));
        List<Cidr> result = new ArrayList<>();
        // next is the first address that no earlier entry excludes.
        long next = 0;
        for (Cidr cidr : sorted) {
            if (cidr.address() > next) cover(result, next, cidr.address() - 1);
            next = Math.max(next, cidr.end() + 1);
        }
        if (next <= 0xFFFFFFFFL) cover(result, next, 0xFFFFFFFFL);
        return result;
    }

    /** Adds the largest aligned blocks that fill start to end, both included. */
    private static void cover(List<Cidr> result, long start, long end) {
        while (start <= end) {
            int prefix = Math.max(0, 32 - Long.numberOfTrailingZeros(start));
            while (start + (1L << (32 - prefix)) - 1 > end) prefix++;
            result.add(new Cidr(start, prefix));
            start += 1L << (32 - prefix);
        }
    }

    /**
     * Makes "\r\n" into "\n" and rewrites each AllowedIPs list as canonical networks with the host
     * bits cleared, which VpnService.Builder.addRoute requires. Other lines stay as they are.
     */
    static String normalize(String configuration) {
        List<String> lines = new ArrayList<>();
        for (String line : configuration.replace("\r\n", "\n").split("\n", -1)) {
            int equals = line.indexOf('=');
            if (equals > 0 && line.substring(0, equals).trim().equalsIgnoreCase("AllowedIPs")) {
                List<String> networks = new ArrayList<>();
                for (String entry : line.substring(equals + 1).split(","))
                    if (!entry.isBlank()) networks.add(canonical(entry.trim()));
                line = line.substring(0, equals).trim() + " = " + String.join(", ", networks);
            }
            lines.add(line);
        }
        return String.join("\n", lines);
    }

    private static String canonical(String entry) {
        String[] parts = entry.split("/", 2);
        try {
            // Only literals are read, so no name is looked up here.
            if (!parts[0].contains(":") && !IPV4.matcher(parts[0]).matches()) throw new IllegalArgumentException();
            byte[] address = InetAddress.getByName(parts[0]).getAddress();
            int prefix = parts.length == 2 ? Integer.parseInt(parts[1]) : address.length * 8;
            if (prefix < 0 || prefix > address.length * 8) throw new IllegalArgumentException();
            for (int index = 0; index < address.length; index++)
                address[index] &= (byte) (0xFF << 8 - Math.max(0, Math.min(8, prefix - 8 * index)));
            return InetAddress.getByAddress(address).getHostAddress() + "/" + prefix;
        } catch (Exception failure) {
            throw new IllegalArgumentException("Неверная сеть в AllowedIPs: " + entry);
        }
    }
}
