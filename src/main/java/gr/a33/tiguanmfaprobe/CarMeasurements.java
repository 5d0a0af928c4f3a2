package gr.a33.tiguanmfaprobe;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CarMeasurements {
    private static final CarMeasurements INSTANCE = new CarMeasurements();

    private final LinkedHashMap<String, Entry> values = new LinkedHashMap<>();
    private String updatedAt = "";

    private CarMeasurements() {
    }

    static CarMeasurements get() {
        return INSTANCE;
    }

    synchronized void onRemoteUpdate(String source, JSONObject map) {
        if (map == null) return;
        String key = map.optString("id", "");
        if (!key.startsWith("canbus.")) return;

        Entry entry = values.get(key);
        if (entry == null) {
            entry = new Entry();
            values.put(key, entry);
        }
        entry.key = key;
        entry.value = clean(map.opt("value"));
        entry.source = source == null ? "" : source;
        entry.updatedAt = ProbeStore.timestamp();
        updatedAt = entry.updatedAt;

        ProbeStore.get().putSnapshot("carMeasurements", snapshot());
    }

    synchronized JSONObject snapshot() {
        JSONObject out = new JSONObject();
        ProbeUtils.put(out, "mode", "read-only");
        ProbeUtils.put(out, "profile", profileJson());
        ProbeUtils.put(out, "live", liveJson());
        ProbeUtils.put(out, "body", bodyJson());
        ProbeUtils.put(out, "rawUseful", rawUsefulJson());
        ProbeUtils.put(out, "rawAll", rawAllJson());
        ProbeUtils.put(out, "updatedAt", updatedAt);
        return out;
    }

    private JSONObject profileJson() {
        Integer canbusId = intValue(value("canbus.id"));
        JSONObject out = new JSONObject();
        ProbeUtils.put(out, "canbusId", canbusId);
        ProbeUtils.put(out, "canbusIdLabel", canbusIdLabel(canbusId));
        return out;
    }

    private JSONObject liveJson() {
        JSONObject out = new JSONObject();
        Integer canbusId = intValue(value("canbus.id"));
        // Low 16 bits of canbus.id: 2 = Raise PQ, 3 = Raise MQB.
        int profile = canbusId == null ? -1 : canbusId & 0xffff;

        Measurement speed;
        if (profile == 2) {
            speed = firstMeaningfulInt(true, "canbus.11", "canbus.curSpeed", "canbus.rzc.carinfo2");
        } else if (profile == 3) {
            speed = firstMeaningfulInt(false, "canbus.rzc.carinfo2");
        } else {
            speed = firstMeaningfulInt(true, "canbus.rzc.carinfo2", "canbus.11", "canbus.curSpeed");
        }

        Measurement rpm;
        String rpmStatus;
        if (profile == 2) {
            rpm = firstMeaningfulInt(true, "canbus.12", "canbus.rzc.carinfo12");
            rpmStatus = rpm.value != null ? "available" : "waiting_for_pq_data";
        } else if (profile == 3) {
            rpm = new Measurement();
            rpmStatus = "unavailable_in_raise_mqb";
        } else {
            rpm = firstMeaningfulInt(true, "canbus.rzc.carinfo12", "canbus.12");
            rpmStatus = rpm.value != null ? "available" : "waiting_for_profile";
        }

        Measurement rawOdometer;
        String odometerStatus;
        if (profile == 2) {
            rawOdometer = nonZeroMeasurement("canbus.8", "canbus.rzc.carinfo4");
            odometerStatus = rawOdometer.value != null ? "available_pq" : "waiting_for_pq_data";
        } else if (profile == 3) {
            rawOdometer = nonZeroMeasurement("canbus.rzc.carinfo4");
            odometerStatus = rawOdometer.value != null ? "available_mqb" : "waiting_for_mqb_data";
        } else {
            rawOdometer = new Measurement();
            odometerStatus = "waiting_for_profile";
        }
        if (rawOdometer.value != null && rawOdometer.value > 2_000_000) {
            rawOdometer.value = null;
            odometerStatus = "invalid_value";
        }

        Measurement fuelLiters;
        String fuelLitersStatus;
        if (profile == 2) {
            fuelLiters = firstMeaningfulInt(false, "canbus.6");
            if (fuelLiters.value != null && (fuelLiters.value <= 0 || fuelLiters.value > 100)) fuelLiters.value = null;
            fuelLitersStatus = fuelLiters.value != null ? "available_pq_liters" : "waiting_for_pq_data";
        } else if (profile == 3) {
            fuelLiters = firstMeaningfulInt(false, "canbus.6");
            fuelLiters.value = null;
            fuelLitersStatus = "unavailable_in_raise_mqb";
        } else {
            fuelLiters = firstMeaningfulInt(false, "canbus.6");
            fuelLiters.value = null;
            fuelLitersStatus = "waiting_for_profile";
        }
        Measurement rawFuelLevel = new Measurement();
        String fuelLevelStatus = "unavailable_no_confirmed_source";
        Measurement rawWasher = nonZeroMeasurement("canbus.rzc.carinfo1");
        Measurement rawRange = nonZeroMeasurement("canbus.rzc.carinfo5");
        Measurement rawVoltage;
        if (profile == 2) {
            rawVoltage = firstMeaningfulInt(true, "canbus.7", "canbus.rzc.carinfo13");
        } else if (profile == 3) {
            rawVoltage = firstMeaningfulInt(false, "canbus.rzc.carinfo13");
        } else {
            rawVoltage = firstMeaningfulInt(true, "canbus.rzc.carinfo13", "canbus.7");
        }

        Measurement rawTemp = firstMeaningfulInt(true, "canbus.tempOut");
        if ((rawTemp.value == null || rawTemp.value == 0) && profile == 2) {
            rawTemp = firstMeaningfulInt(true, "canbus.15");
        }
        Measurement rawAverageConsumption = firstMeaningfulInt(true, "canbus.rzc.carinfo9");
        Measurement rawAverageConsumptionSinceRefuel = new Measurement();
        Measurement rawAverageConsumptionLongTerm = new Measurement();
        Object fuelAverage = decodeRzcConsumptionL100(rawAverageConsumption.value);
        Object fuelAverageSinceRefuel = JSONObject.NULL;
        Object fuelAverageLongTerm = JSONObject.NULL;

        putDecodedMeasurement(out, "speedKmh", speed, decodeSpeedKmh(speed));
        putDecodedMeasurement(out, "rpm", rpm, decodeRpm(rpm));
        ProbeUtils.put(out, "rpmStatus", rpmStatus);
        putMeasurement(out, "outsideTempRaw", rawTemp);
        ProbeUtils.put(out, "outsideTempC", decodeOutsideTemp(rawTemp));
        putMeasurement(out, "voltageRaw", rawVoltage);
        ProbeUtils.put(out, "voltageV", decodeVoltage(rawVoltage));
        putMeasurement(out, "odometerKm", rawOdometer);
        ProbeUtils.put(out, "odometerStatus", odometerStatus);
        putDecodedMeasurement(out, "rangeKm", rawRange, decodeRangeKm(rawRange.value));
        ProbeUtils.put(out, "rangeStatus", rawRange.value == null ? "waiting_for_rzc_0x7d_source" : "available_rzc");
        putMeasurement(out, "fuelLitersRaw", fuelLiters);
        ProbeUtils.put(out, "fuelLitersStatus", fuelLitersStatus);
        putMeasurement(out, "fuelLevelRaw", rawFuelLevel);
        ProbeUtils.put(out, "fuelLevelStatus", fuelLevelStatus);
        putMeasurement(out, "washerFluidLevelRaw", rawWasher);
        putMeasurement(out, "fuelConsumptionRaw", rawAverageConsumption);
        putDecodedMeasurement(out, "fuelConsumptionL100", rawAverageConsumption, fuelAverage);
        putDecodedMeasurement(out, "fuelConsumptionSinceStartL100", rawAverageConsumption, fuelAverage);
        putDecodedMeasurement(out, "fuelConsumptionSinceRefuelL100", rawAverageConsumptionSinceRefuel, fuelAverageSinceRefuel);
        putDecodedMeasurement(out, "fuelConsumptionLongTermL100", rawAverageConsumptionLongTerm, fuelAverageLongTerm);
        ProbeUtils.put(out, "fuelConsumptionDisplay", consumptionDisplay(fuelAverage));
        return out;
    }

    private JSONObject bodyJson() {
        JSONObject out = new JSONObject();
        putBool(out, "frontLeftDoorOpen", "canbus.doorFL");
        putBool(out, "frontRightDoorOpen", "canbus.doorFR");
        putBool(out, "rearLeftDoorOpen", "canbus.doorRL");
        putBool(out, "rearRightDoorOpen", "canbus.doorRR");
        putBool(out, "trunkOpen", "canbus.doorBack");
        putBool(out, "hoodOpen", "canbus.doorEngine");
        putBool(out, "handbrakeOn", "canbus.handbrakeStatus");
        return out;
    }

    private JSONArray rawUsefulJson() {
        JSONArray out = new JSONArray();
        addRaw(out, "canbus.curSpeed", "Speed raw x100");
        addRaw(out, "canbus.11", "PQ speed raw x100");
        addRaw(out, "canbus.engineSpeed", "Generic RPM slot (not supplied by Raise VW)");
        addRaw(out, "canbus.12", "PQ RPM");
        addRaw(out, "canbus.tempOut", "Outside temp packed");
        addRaw(out, "canbus.15", "PQ outside temperature raw x10");
        addRaw(out, "canbus.3", "PQ seat-belt warning");
        addRaw(out, "canbus.4", "PQ washer-fluid warning");
        addRaw(out, "canbus.5", "Parking-brake indicator");
        addRaw(out, "canbus.10", "MQB parking/radar auxiliary status");
        addRaw(out, "canbus.223", "MQB climate preset mode setting");
        addRaw(out, "canbus.247", "MQB CAN vehicle-type setting");
        addRaw(out, "canbus.air.25", "Automatic air-recirculation setting");
        addRaw(out, "canbus.7", "PQ voltage raw x100");
        addRaw(out, "canbus.8", "PQ distance");
        addRaw(out, "canbus.6", "PQ fuel volume (L)");
        addRaw(out, "canbus.rzc.carinfo2", "RZC speed");
        addRaw(out, "canbus.rzc.carinfo4", "RZC odometer");
        addRaw(out, "canbus.rzc.carinfo1", "Washer-fluid level");
        addRaw(out, "canbus.rzc.carinfo5", "Driving range raw x10 km");
        addRaw(out, "canbus.rzc.carinfo9", "Average consumption raw x10 L/100 km");
        addRaw(out, "canbus.rzc.carinfo12", "Generic RPM raw x4");
        addRaw(out, "canbus.rzc.carinfo13", "Battery voltage in millivolts");
        addRaw(out, "canbus.rzc.carinfo14", "Seat-belt warning status");
        addRaw(out, "canbus.rzc.carinfo15", "Vehicle warning status bit");
        for (Map.Entry<String, Entry> item : values.entrySet()) {
            if (item.getKey().startsWith("canbus.rzc.carinfo") && !alreadyAdded(out, item.getKey())) {
                String value = item.getValue().value;
                if (value != null && value.length() > 0 && !"0".equals(value)) addRaw(out, item.getKey(), "RZC raw");
            }
        }
        return out;
    }

    private JSONArray rawAllJson() {
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Entry> item : values.entrySet()) {
            Entry entry = item.getValue();
            JSONObject row = new JSONObject();
            ProbeUtils.put(row, "key", entry.key);
            ProbeUtils.put(row, "value", entry.value);
            ProbeUtils.put(row, "parsed", intValue(entry.value));
            ProbeUtils.put(row, "source", entry.source);
            ProbeUtils.put(row, "updatedAt", entry.updatedAt);
            out.put(row);
        }
        return out;
    }

    private boolean alreadyAdded(JSONArray array, String key) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject row = array.optJSONObject(i);
            if (row != null && key.equals(row.optString("key", ""))) return true;
        }
        return false;
    }

    private void addRaw(JSONArray out, String key, String note) {
        Entry entry = values.get(key);
        if (entry == null) return;
        JSONObject row = new JSONObject();
        ProbeUtils.put(row, "key", key);
        ProbeUtils.put(row, "label", note);
        ProbeUtils.put(row, "value", entry.value);
        ProbeUtils.put(row, "source", entry.source);
        ProbeUtils.put(row, "updatedAt", entry.updatedAt);
        out.put(row);
    }

    private void putBool(JSONObject out, String name, String key) {
        Integer value = intValue(value(key));
        ProbeUtils.put(out, name, value == null ? JSONObject.NULL : value != 0);
        ProbeUtils.put(out, name + "Raw", value);
    }

    private String value(String key) {
        Entry entry = values.get(key);
        return entry == null ? null : entry.value;
    }

    private Integer firstInt(String... keys) {
        for (String key : keys) {
            Integer parsed = intValue(value(key));
            if (parsed != null) return parsed;
        }
        return null;
    }

    private Measurement firstMeaningfulInt(boolean preferNonZero, String... keys) {
        Measurement out = new Measurement();
        Integer firstParsed = null;
        String firstKey = "";
        String firstRaw = "";
        JSONArray candidates = new JSONArray();
        for (String key : keys) {
            Entry entry = values.get(key);
            if (entry == null) continue;
            Integer parsed = intValue(entry.value);
            JSONObject candidate = new JSONObject();
            ProbeUtils.put(candidate, "key", key);
            ProbeUtils.put(candidate, "value", entry.value);
            ProbeUtils.put(candidate, "parsed", parsed);
            ProbeUtils.put(candidate, "source", entry.source);
            ProbeUtils.put(candidate, "updatedAt", entry.updatedAt);
            candidates.put(candidate);
            if (parsed == null) continue;
            if (firstParsed == null) {
                firstParsed = parsed;
                firstKey = key;
                firstRaw = entry.value;
            }
            if (preferNonZero && parsed != 0) {
                out.value = parsed;
                out.key = key;
                out.raw = entry.value;
                out.candidates = candidates;
                return out;
            }
        }
        out.value = firstParsed;
        out.key = firstKey;
        out.raw = firstRaw;
        out.candidates = candidates;
        return out;
    }

    private Measurement nonZeroMeasurement(String... keys) {
        Measurement out = firstMeaningfulInt(true, keys);
        if (out.value != null && out.value == 0) out.value = null;
        return out;
    }

    private void putMeasurement(JSONObject out, String name, Measurement measurement) {
        ProbeUtils.put(out, name, measurement.value);
        ProbeUtils.put(out, name + "SourceKey", measurement.key);
        ProbeUtils.put(out, name + "Raw", measurement.raw);
        ProbeUtils.put(out, name + "Candidates", measurement.candidates);
    }

    private void putDecodedMeasurement(JSONObject out, String name, Measurement measurement, Object decoded) {
        ProbeUtils.put(out, name, decoded);
        ProbeUtils.put(out, name + "SourceKey", measurement.key);
        ProbeUtils.put(out, name + "Raw", measurement.raw);
        ProbeUtils.put(out, name + "Candidates", measurement.candidates);
    }

    private static Integer intValue(String value) {
        if (value == null || value.length() == 0 || "null".equalsIgnoreCase(value)) return null;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static String clean(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) return "";
        return String.valueOf(value).replace('\u0000', ' ').trim();
    }

    private static Object decodeOutsideTemp(Measurement measurement) {
        Integer value = measurement.value;
        if (value == null || value == 0) return JSONObject.NULL;
        if ("canbus.15".equals(measurement.key)) return roundTenths(value / 10.0);
        if ("canbus.tempOut".equals(measurement.key)) {
            int packed = value >> 16;
            return packed >= -800 && packed <= 1000 ? roundTenths(packed / 10.0) : JSONObject.NULL;
        }
        if (value > -800 && value < 1000) return roundTenths(value / 10.0);
        int packed = value >> 16;
        if (packed >= -800 && packed <= 1000) return roundTenths(packed / 10.0);
        return JSONObject.NULL;
    }

    private static Object decodeVoltage(Measurement measurement) {
        Integer value = measurement.value;
        if (value == null || value == 0) return JSONObject.NULL;
        if ("canbus.7".equals(measurement.key)) return roundCents(value / 100.0);
        if ("canbus.rzc.carinfo13".equals(measurement.key)) return roundCents(value / 1000.0);
        if (value > 1000) return roundCents(value / 1000.0);
        return value;
    }

    private static Object decodeRpm(Measurement measurement) {
        if (measurement.value == null) return JSONObject.NULL;
        if ("canbus.rzc.carinfo12".equals(measurement.key)) return Math.round(measurement.value / 4.0);
        return measurement.value;
    }

    private static Object decodeRangeKm(Integer value) {
        if (value == null || value == 0 || value == 0xffff) return JSONObject.NULL;
        return roundTenths(value / 10.0);
    }

    private static Object decodeSpeedKmh(Measurement measurement) {
        Integer value = measurement.value;
        if (value == null) return JSONObject.NULL;
        if ("canbus.11".equals(measurement.key) || "canbus.curSpeed".equals(measurement.key)
                || "canbus.rzc.carinfo2".equals(measurement.key)) return roundCents(value / 100.0);
        return Math.abs(value) > 300 ? roundCents(value / 100.0) : value;
    }

    private static Object decodeRzcConsumptionL100(Integer value) {
        if (value == null || value == 0 || value == 0xffff) return JSONObject.NULL;
        return roundTenths(value / 10.0);
    }

    private static double roundTenths(double value) {
        return Math.round(value * 10.0) / 10.0;
    }

    private static double roundCents(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    private static String consumptionDisplay(Object value) {
        if (!(value instanceof Number)) return "";
        return String.format(Locale.US, "%.1f L/100km", ((Number) value).doubleValue());
    }

    private static String canbusIdLabel(Integer value) {
        if (value == null) return "";
        // Same low 16 bits that liveJson decodes by.
        if ((value & 0xffff) == 2) return "Raise PQ";
        if ((value & 0xffff) == 3) return "Raise MQB";
        return "canbus.id=" + value;
    }

    private static final class Entry {
        String key;
        String value;
        String source;
        String updatedAt;
    }

    private static final class Measurement {
        Integer value;
        String key = "";
        String raw = "";
        JSONArray candidates = new JSONArray();
    }
}
