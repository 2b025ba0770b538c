package com.renrovel.mobterminal;

import java.util.List;

/**
 * Static helpers for the terminal's line-based key/value data. The class is final, so nothing can
 * subclass or override these helpers.
 */
public final class TerminalUtils {

    /**
     * Разбирает строки вида «ключ/значение» в структуру viewport.
     * Если значение VZ лежит в диапазоне 40…160, таймеры берутся из полей блока P7HEX,
     * иначе — из отдельных тегов TR1/TR2/TM1/TM2.
     *
     * @param lines     Строки с параметрами.
     * @param positions Таблица для поиска и чтения полей блока P7HEX.
     * @return Заполненная структура viewport.
     */
    private static MapModels.ViewPort parseViewPort(List<String> lines,
            int[] positions) {
        var vzValue = new Holders.Ref<String>("");
        int vz = 0;
        // This first pass only looks for VZ, so a VZ line can appear anywhere in the input. Only
        // the first VZ line counts.
        for (int i = 0; i < lines.size(); i++) {
            if (readTagValue(lines.get(i), "VZ", vzValue)) {
                // If VZ is missing or not a number, vz stays 0 and the tag-timer branch below is
                // used.
                vz = parseIntOrDefault(vzValue.value, 0);
                break;
            }
        }
        MapModels.ViewPort viewPort;
        // Both bounds are inclusive: 40 and 160 select the P7HEX branch, while 39 and 161 do not.
        // The two branches differ in three ways. Only this branch reads timers from P7HEX and sets
        // the Present flags. Only the other branch reads the TR1/TR2/TM1/TM2 tags. PO's high part
        // is masked differently in each.
        if (vz >= 40 && vz <= 160) {
            var pair = new Holders.Pair<String, String>("", "");
            viewPort = new MapModels.ViewPort();
            // -1 marks an ID or serial number that was not supplied or could not be parsed. It is
            // distinct from a real 0.
            viewPort.id = -1;
            viewPort.serialNumber = -1;
            MapModels.Timers timers = viewPort.timers;
            // Every Present flag starts false. In this branch a flag becomes true only when its
            // field is found in a P7HEX block.
            timers.p7Field55Present = false;
            timers.p7Field54Present = false;
            timers.tm2Present = false;
            timers.tm1Present = false;
            timers.tr2Present = false;
            timers.tr1Present = false;
            timers.p7Field42Present = false;
            for (String line : lines) {
                // Lines that splitKeyValue rejects are skipped. Keys are matched exactly, and
                // unknown keys fall to the empty default case. A repeated key is overwritten by
                // its last occurrence.
                if (splitKeyValue(line, pair)) {
                    switch (pair.key) {
                        case "ID" -> viewPort.id = parseIntOrDefault(pair.value, -1);
                        case "SN" -> viewPort.serialNumber = parseIntOrDefault(pair.value, -1);
                        case "LO" -> viewPort.longitude = parseCoordinate(pair.value);
                        case "LA" -> viewPort.latitude = parseCoordinate(pair.value);
                        // Counters such as VV are clamped so that negative input is stored as 0. A
                        // missing or unparseable value also gives 0.
                        case "VV" -> {
                            int value = parseIntOrDefault(pair.value, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.vv = value;
                        }
                        case "IN" -> viewPort.inParam = parseIntOrDefault(pair.value, 0);
                        case "VM" -> {
                            int value = parseIntOrDefault(pair.value, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.vm = value;
                        }
                        case "VR" -> {
                            int value = parseIntOrDefault(pair.value, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.vr = value;
                        }
                        case "PAL1" -> {
                            // Integer division happens before the clamp. For example, 257 gives
                            // 25, and -15 gives -1, which the clamp turns into 0.
                            int value = parseIntOrDefault(pair.value, 0) / 10;
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.pal1 = value;
                        }
                        case "PAL2" -> {
                            int value = parseIntOrDefault(pair.value, 0) / 10;
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.pal2 = value;
                        }
                        case "PAL" -> {
                            int value = parseIntOrDefault(pair.value, 0) / 10;
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.pal = value;
                        }
                        case "LST" -> {
                            int value = parseIntOrDefault(pair.value, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            // LST is stored with the timers, not directly on the viewport.
                            viewPort.timers.lst = value;
                        }
                        case "VMV" -> {
                            int value = parseIntOrDefault(pair.value, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.vmv = value;
                        }
                        case "VRV" -> {
                            int value = parseIntOrDefault(pair.value, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.vrv = value;
                        }
                        case "OBR" -> {
                            int value = parseIntOrDefault(pair.value, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.obr = value;
                        }
                        case "LL" -> {
                            int value = parseIntOrDefault(pair.value, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.ll = value;
                        }
                        case "PO" -> {
                            int value = parseIntOrDefault(pair.value, 0);
                            // PO packs two parts into one int. The low byte is kept whole; here
                            // the high part keeps only 3 bits. For example, 2612 (0x0A34) gives
                            // poLow = 52 and poHigh = 0x0A & 7 = 2.
                            viewPort.poLow = value & 0xff;
                            viewPort.poHigh = value >> 8 & 7;
                        }
                        case "AX4" -> viewPort.ax4 = parseIntOrDefault(pair.value, 0);
                        case "P7HEX" -> {
                            // The block must be decoded into data before any field lookup, because
                            // every findFieldOffset call below reads that array.
                            parseHexInto(pair.value, viewPort.p7Hex.data);
                            // каждое поле блока ищется по номеру; 0 — поле отсутствует
                            int offset9 = findFieldOffset(viewPort.p7Hex.data, 9, positions);
                            // An offset of 0 means the field is absent. In that case the timer is
                            // reset to 0 and its Present flag is left unchanged.
                            if (offset9 != 0) {
                                viewPort.timers.tr1 = readFieldValue(viewPort.p7Hex.data, offset9, positions);
                                viewPort.timers.tr1Present = true;
                            } else {
                                viewPort.timers.tr1 = 0;
                            }
                            // Field 10 fills tr2 in the same way that field 9 fills tr1.
                            int offset10 = findFieldOffset(viewPort.p7Hex.data, 10, positions);
                            if (offset10 != 0) {
                                viewPort.timers.tr2 = readFieldValue(viewPort.p7Hex.data, offset10, positions);
                                viewPort.timers.tr2Present = true;
                            } else {
                                viewPort.timers.tr2 = 0;
                            }
                            // Field 11 fills tm1.
                            int offset11 = findFieldOffset(viewPort.p7Hex.data, 11, positions);
                            if (offset11 != 0) {
                                viewPort.timers.tm1 = readFieldValue(viewPort.p7Hex.data, offset11, positions);
                                viewPort.timers.tm1Present = true;
                            } else {
                                viewPort.timers.tm1 = 0;
                            }
                            // Field 12 fills tm2.
                            int offset12 = findFieldOffset(viewPort.p7Hex.data, 12, positions);
                            if (offset12 != 0) {
                                viewPort.timers.tm2 = readFieldValue(viewPort.p7Hex.data, offset12, positions);
                                viewPort.timers.tm2Present = true;
                            } else {
                                viewPort.timers.tm2 = 0;
                            }
                            // Fields 54, 55 and 42 are read the same way and have their own
                            // Present flags.
                            int offset54 = findFieldOffset(viewPort.p7Hex.data, 54, positions);
                            if (offset54 != 0) {
                                viewPort.timers.p7Field54 = readFieldValue(viewPort.p7Hex.data, offset54, positions);
                                viewPort.timers.p7Field54Present = true;
                            } else {
                                viewPort.timers.p7Field54 = 0;
                            }
                            int offset55 = findFieldOffset(viewPort.p7Hex.data, 55, positions);
                            if (offset55 != 0) {
                                viewPort.timers.p7Field55 = readFieldValue(viewPort.p7Hex.data, offset55, positions);
                                viewPort.timers.p7Field55Present = true;
                            } else {
                                viewPort.timers.p7Field55 = 0;
                            }
                            int offset42 = findFieldOffset(viewPort.p7Hex.data, 42, positions);
                            if (offset42 != 0) {
                                viewPort.timers.p7Field42 = readFieldValue(viewPort.p7Hex.data, offset42, positions);
                                viewPort.timers.p7Field42Present = true;
                            } else {
                                viewPort.timers.p7Field42 = 0;
                            }
                        }
                        // IDD is taken as parsed, with no clamping. A bad value gives 0.
                        case "IDD" -> viewPort.idd = parseIntOrDefault(pair.value, 0);
                        default -> {
                        }
                    }
                }
            }
        } else {
            // This branch handles VZ outside 40…160, including a missing VZ. Its setup matches the
            // other branch, so the defaults are the same for ID, SN and the Present flags.
            var pair = new Holders.Pair<String, String>("", "");
            viewPort = new MapModels.ViewPort();
            viewPort.id = -1;
            viewPort.serialNumber = -1;
            MapModels.Timers timers = viewPort.timers;
            timers.p7Field55Present = false;
            timers.p7Field54Present = false;
            timers.tm2Present = false;
            timers.tm1Present = false;
            timers.tr2Present = false;
            timers.tr1Present = false;
            // In this branch no code path sets a Present flag to true. Timers taken from tags are
            // therefore always reported as not present.
            timers.p7Field42Present = false;
            for (String line : lines) {
                if (splitKeyValue(line, pair)) {
                    switch (pair.key) {
                        case "ID" -> viewPort.id = parseIntOrDefault(pair.value, -1);
                        case "SN" -> viewPort.serialNumber = parseIntOrDefault(pair.value, -1);
                        case "LO" -> viewPort.longitude = parseCoordinate(pair.value);
                        case "LA" -> viewPort.latitude = parseCoordinate(pair.value);
                        case "VV" -> {
                            int value = parseIntOrDefault(pair.value, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.vv = value;
                        }
                        case "IN" -> viewPort.inParam = parseIntOrDefault(pair.value, 0);
                        case "VM" -> {
                            int value = parseIntOrDefault(pair.value, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.vm = value;
                        }
                        case "VR" -> {
                            int value = parseIntOrDefault(pair.value, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.vr = value;
                        }
                        case "PAL1" -> {
                            // Same scaling as in the other branch: the value is divided by 10 with
                            // truncation, then clamped at 0.
                            int value = parseIntOrDefault(pair.value, 0) / 10;
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.pal1 = value;
                        }
                        case "PAL2" -> {
                            int value = parseIntOrDefault(pair.value, 0) / 10;
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.pal2 = value;
                        }
                        case "PAL" -> {
                            int value = parseIntOrDefault(pair.value, 0) / 10;
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.pal = value;
                        }
                        case "LST" -> {
                            int value = parseIntOrDefault(pair.value, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.timers.lst = value;
                        }
                        case "VMV" -> {
                            int value = parseIntOrDefault(pair.value, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.vmv = value;
                        }
                        case "VRV" -> {
                            int value = parseIntOrDefault(pair.value, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.vrv = value;
                        }
                        // Timer tags are not clamped, unlike VV or VM, so a negative TR1 value is
                        // stored as it is. A bad value gives 0.
                        case "TR1" -> viewPort.timers.tr1 = parseIntOrDefault(pair.value, 0);
                        case "TR2" -> viewPort.timers.tr2 = parseIntOrDefault(pair.value, 0);
                        case "TM1" -> viewPort.timers.tm1 = parseIntOrDefault(pair.value, 0);
                        case "TM2" -> viewPort.timers.tm2 = parseIntOrDefault(pair.value, 0);
                        case "OBR" -> {
                            int value = parseIntOrDefault(pair.value, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.obr = value;
                        }
                        case "LL" -> {
                            int value = parseIntOrDefault(pair.value, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.ll = value;
                        }
                        case "PO" -> {
                            int value = parseIntOrDefault(pair.value, 0);
                            viewPort.poLow = value & 0xff;
                            // Here the high part keeps a full byte instead of 3 bits. For example,
                            // 2612 (0x0A34) gives poHigh = 10, not 2. For negative input the
                            // arithmetic shift carries the sign bits, and the mask removes them.
                            viewPort.poHigh = value >> 8 & 0xff;
                        }
                        case "AX4" -> viewPort.ax4 = parseIntOrDefault(pair.value, 0);
                        // In this branch the block is only decoded. No timer fields are read from
                        // it.
                        case "P7HEX" -> parseHexInto(pair.value, viewPort.p7Hex.data);
                        case "IDD" -> viewPort.idd = parseIntOrDefault(pair.value, 0);
                        default -> {
                        }
                    }
                }
            }
        }
        // Fields that no line supplied keep the values set by the ViewPort constructor, apart from
        // id and serialNumber, which default to -1.
        return viewPort;
    }
}
