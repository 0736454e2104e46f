package com.tallevo.app;

public final class NorApiKt {
    // Converts a UTC calendar date and time to epoch milliseconds; years are counted from March
    public static final long utcMillis(int year, int month, int day, int hour, int minute, int second) {
        int shiftedYear = month <= 2 ? year - 1 : year;
        // Floors the division for negative years so era stays correct.
        if (shiftedYear < 0) {
            shiftedYear += -399;
        }
        int era = shiftedYear / 400;
        int yearOfEra = (month <= 2 ? year - 1 : year) - (era * 400);
        int dayOfYear = ((((month + (month > 2 ? -3 : 9)) * 153) + 2) / 5) + day - 1;
        // Example: 1970-01-01 00:00:00 gives 0, and 2000-03-01 gives 951868800000.
        return second * 1000L + ((((era * 146097L) + ((yearOfEra / 4) + (yearOfEra * 365) - (yearOfEra / 100) + dayOfYear) - 719468L) * 24 + hour) * 60 + minute) * 60000L;
    }
}
