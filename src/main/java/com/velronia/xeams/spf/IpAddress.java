/*
 * Parses dotted IPv4 text into four integer groups plus a netmask built from a prefix length, then
 * formats the address, its masked network part or its groups in reverse order. Each instance comes
 * from a static factory that runs parseText and then applyPrefix, so the netmask is filled before
 * any formatting. setIPv6 switches the layout to eight hex groups with a colon separator. isValid
 * checks strings and raw byte arrays without returning an instance.
 */
package com.velronia.xeams.spf;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

public final class IpAddress {
    private int[] address = new int[4];
    private int[] netmask = new int[4];
    private int prefixLength = 32;

    /**
     * The three fields below change together in setIPv6, and the loops and format rely on them
     * matching the array sizes.
     */
    private int addressLength = 4; // 4 (IPv4) or 16 (IPv6)
    private int groupCount = 4; // 4 (IPv4) or 8 (IPv6)
    private String separator = "."; // or ":"

    private IpAddress() {
    }

    /**
     * Uses the default prefix 32, which sets every IPv4 mask group to 0xFFFF, a full-host mask.
     */
    public static IpAddress parse(String s) throws UnknownException {
        IpAddress ip = new IpAddress();
        ip.parseText(s);
        ip.applyPrefix(ip.prefixLength);
        return ip;
    }

    public static IpAddress parseWithPrefix(String s, int prefixLength) throws UnknownException {
        IpAddress ip = new IpAddress();
        ip.parseText(s);
        ip.applyPrefix(prefixLength);
        return ip;
    }

    /**
     * Parses each value of a directory attribute with the same prefix and returns them as a raw
     * List of IpAddress; a NamingException while reading values is rethrown as UnknownException
     * with the cause kept.
     */
    public static List parseAll(Attribute attr, int prefixLength) throws UnknownException {
        List list = new ArrayList();
        try {
            NamingEnumeration en = attr.getAll();
            while (en.hasMore()) {
                list.add(parseWithPrefix(en.next().toString(), prefixLength));
            }
            return list;
        } catch (NamingException e) {
            throw new UnknownException(e.getMessage(), e);
        }
    }

    public final String formatAddress() {
        return format(address);
    }

    public final String getNetworkAddress() {
        int[] addressCopy = address;
        int[] netmaskCopy = netmask;
        int[] result = new int[addressLength];
        for (int i = 0; i < groupCount; i++) {
            result[i] = addressCopy[i] & netmaskCopy[i];
        }
        return format(result);
    }

    public final String reverse() {
        int[] addressCopy = address;
        int[] result = new int[addressLength];
        for (int i = 0; i < groupCount; i++) {
            int k = addressCopy[i];
            result[i] = addressCopy[groupCount - 1 - i];
            result[groupCount - 1 - i] = k;
        }
        return format(result);
    }

    public final boolean isIPv4() {
        return addressLength == 4;
    }

    /**
     * Any exception, including NumberFormatException from parseText, answers false; null and types
     * other than String or byte[] are also false.
     */
    public static boolean isValid(Object o) {
        IpAddress ip;
        if (o instanceof String) {
            try {
                IpAddress.parse((String) o);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else if (o instanceof byte[]) {
            try {
                ip = new IpAddress();
                byte[] bytes = (byte[]) o;
                if (bytes.length == 16) {
                    ip.setIPv6();
                    for (int i = 0; i < ip.groupCount; i++) {
                        ip.address[i] = (toUnsignedByte(bytes[i << 1]) << 8) + toUnsignedByte(bytes[i+1]);
                    }
                } else if (bytes.length == 4) {
                    // Each byte becomes 0..255 through toUnsignedByte, so (byte) -64 becomes 192.
                    for (int i = 0; i < ip.groupCount; i++) {
                        ip.address[i] = toUnsignedByte(bytes[i]);
                    }
                } else {
                    throw new UnknownException("Not a valid IP byte address");
                }
                ip.applyPrefix(ip.prefixLength);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public final String toString() {
        return formatAddress();
    }

    /**
     * Keeps the low eight bits of each group, so a parsed 300 formats as 44; the copy has four
     * slots, matching the IPv4 path that calls it.
     */
    private int[] toUnsigned(int[] arr) {
        int[] copy = new int[4];
        for (int i = 0; i < groupCount; i++) {
            copy[i] = arr[i] & 0xFF;
        }
        return copy;
    }

    /**
     * Left-pads with zeros and keeps the last four hex digits: 0x1a gives 001A and 0x12345 gives
     * 2345.
     */
    private static String toHexGroup(long value) {
        StringBuffer sb = new StringBuffer();
        sb.append("0000" + Long.toHexString(value).toUpperCase());
        sb.delete(0, sb.length() - 4);
        return sb.toString();
    }

    private String format(int[] arr) {
        StringBuffer sb = new StringBuffer();
        if (addressLength == 4) {
            int[] result = toUnsigned(arr);
            sb.append(result[0]);
            for (int i = 1; i < groupCount; i++) {
                sb.append(separator + result[i]);
            }
        } else {
            sb.append(toHexGroup(arr[0]));
            for (int i = 1; i < groupCount; i++) {
                sb.append(separator + toHexGroup(arr[i]));
            }
        }
        return sb.toString();
    }

    private void setIPv6() {
        addressLength = 16;
        separator = ":";
        address = new int[8];
        netmask = new int[8];
        groupCount = 8;
    }

    /**
     * Groups before kGroups get 0xFFFF, the group where the prefix ends gets 0xFFFF shifted left
     * by its unused bits and cut to 16 bits, and later groups get 0. For IPv4 prefix 20, kGroups
     * is 19/8 = 2 and the shift is 24 - 20 = 4, so group 2 is 0xFFF0. Prefix 0 gives kGroups 0 and
     * a shift of 8, so group 0 is 0xFF00, whose low byte is 0.
     */
    private void applyPrefix(int prefixLength) {
        int bitsPerGroup = 8;
        int kGroups = 0;
        if (addressLength == 4) {
            if (prefixLength < 0 || prefixLength >= 33)
                prefixLength = 32;
            kGroups = (prefixLength - 1) / 8;
            bitsPerGroup = 8;
        } else {
            if (prefixLength < 0 || prefixLength >= 129)
                prefixLength = 128;
            kGroups = (prefixLength - 1) / 16;
            bitsPerGroup = 16;
        }
        for (int i = 0; i < groupCount; i++) {
            if (i < kGroups) {
                netmask[i] = 0xFFFF;
            } else if (i == kGroups) {
                netmask[i] = (0xFFFF << (((i + 1) * bitsPerGroup) - prefixLength)) & 0xFFFF;
            } else {
                netmask[i] = 0;
            }
        }
    }

    private void parseText(String s) throws UnknownException {
        // Splits on a literal dot; split drops trailing empty pieces, so "1.2.3." gives three
        // parts and is rejected, while an empty middle part reaches parseInt and throws
        // NumberFormatException.
        String[] resultV4 = s.toUpperCase().split("\\" + ".");
        if (resultV4.length == 4) {
            for (int i = 0; i < resultV4.length; i++) {
                address[i] = Integer.parseInt(resultV4[i].trim());
            }
            return;
        }

        s.split("\\" + ":");
        // Text without exactly four dot-separated parts switches the object to the IPv6 layout and
        // then always ends in UnknownException.
        setIPv6();
        throw new UnknownException("Not a valid IP address " + s);
    }

    /**
     * Maps a signed byte to 0..255: -1 becomes 256 + (-1) = 255.
     */
    private static int toUnsignedByte(byte b) {
        if (b >= 0) {
            return b;
        }
        return 256 + b;
    }
}
