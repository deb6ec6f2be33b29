package com.bravano.vvportal.helper.qr;

import com.bravano.vvportal.callback.ResponseCallback;
import com.bravano.vvportal.entity.BookContext;
import com.bravano.vvportal.helper.QrCodeHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.network.NetUtil;
import com.bravano.vvportal.network.ServerResponseParser;

import java.io.UnsupportedEncodingException;

/**
 * Opens a scanned item that carries a code: asks the server for the code's buy state, then loads
 * the item. Only a paid code (status 1 or 4005) opens it, so the purchase the parser found is
 * saved for the member.
 */
public class QrItemOpener {

    public static void open(String code, int memberId, int itemId, int itemType, int companyId,
                            String companyIdentifier, String itemIdentifier, final BookContext context) {
        context.memberId = memberId;
        try {
            NetUtil.queryBuyStatus(code, new ResponseCallback() {
                @Override
                public void onFailure() {
                    QrCodeHelper.broadcastQrFail(context, Integer.MIN_VALUE);
                }

                @Override
                public void onSuccess(String response) {
                    try {
                        int status = ServerResponseParser.parseBuyStatusResponse(response, context, true, null, null);
                        QrCodeHelper.loadQrEntityAsync(context, status == 1 || status == 4005);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        QrCodeHelper.broadcastQrFail(context, Integer.MIN_VALUE);
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            ErrorLogger.log(e);
            QrCodeHelper.broadcastQrFail(context, Integer.MIN_VALUE);
        }
    }
}
