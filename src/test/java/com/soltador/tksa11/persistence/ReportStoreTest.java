package com.soltador.tksa11.persistence;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.soltador.objects.Company;
import com.soltador.tksa11.objects.Tksa11MeasurementResult;
import com.soltador.tksa11.objects.Tksa11Report;
import com.soltador.tksa11.persistence.dao.Tksa11DetailsDAO;
import com.soltador.tksa11.persistence.providers.reports.ReportsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportStoreTest {

    @Test
    public void insertedReportReadsBackAndDeletesWithItsResult() {
        Context context = RuntimeEnvironment.getApplication();
        Tksa11DetailsDAO dao = new Tksa11DetailsDAO(context);
        Tksa11Report report = new Tksa11Report();
        report.setCompany(new Company("Mill", "Ann"));
        report.setNotes("coupling worn");
        report.getMachine().setMachineId("Pump 7");
        report.getMachine().setLengthCToM(0.12);
        Tksa11MeasurementResult asFound = new Tksa11MeasurementResult();
        asFound.setVerticalOffset(0.0002);
        asFound.setHorizontalAngle(-0.003);
        report.setResultAsFound(asFound);

        long id = dao.insert(report);
        assertTrue(id > 0);

        Cursor c = dao.one(null, id);
        Tksa11Report read = new Tksa11Report(c);
        c.close();
        assertEquals(id, read.getId());
        assertEquals("Pump 7", read.getMachine().getMachineId());
        assertEquals(0.12, read.getMachine().getLengthCToM(), 1e-12);
        assertEquals("Mill", read.getCompany().getCompany());
        assertEquals("coupling worn", read.getNotes());
        assertEquals(report.getDate(), read.getDate());
        assertEquals(0.0002, read.getResultAsFound().getVerticalOffset(), 1e-12);
        assertEquals(-0.003, read.getResultAsFound().getHorizontalAngle(), 1e-12);
        long resultId = read.getResultAsFound().getId();

        assertTrue(dao.delete(id));
        Cursor reports = dao.all(null);
        assertEquals(0, reports.getCount());
        reports.close();
        Cursor results = context.getContentResolver().query(ReportsProvider.MEASUREMENTS_URI, null,
                "_id = ?", new String[]{Long.toString(resultId)}, null);
        assertEquals(0, results.getCount());
        results.close();
    }
}
