/*
 * Adds no members; all behaviour is inherited from NcmReceiverService.
 */
package com.taldalio.login;

import nubo.ncm.NcmReceiverService;

public class NCMIntentService extends NcmReceiverService
{
}
