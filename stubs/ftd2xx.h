/*
 * Stand-in for FTDI's D2XX library header: what jd2xx.c uses, with D2XX's names, values and layout.
 */
#ifndef FTD2XX_H
#define FTD2XX_H

typedef unsigned int DWORD, ULONG, *LPDWORD;
typedef unsigned char UCHAR;
typedef void *PVOID, *LPVOID, *FT_HANDLE;
typedef ULONG FT_STATUS;

enum {
    FT_OK, FT_INVALID_HANDLE, FT_DEVICE_NOT_FOUND, FT_DEVICE_NOT_OPENED, FT_INVALID_BAUD_RATE = 7
};

#define FT_OPEN_BY_SERIAL_NUMBER 1
#define FT_PURGE_RX 1
#define FT_PURGE_TX 2
#define FT_FLAGS_OPENED 1
#define FT_DEVICE_232R 5

typedef struct _ft_device_list_info_node {
    ULONG Flags;
    ULONG Type;
    ULONG ID;
    DWORD LocId;
    char SerialNumber[16];
    char Description[64];
    FT_HANDLE ftHandle;
} FT_DEVICE_LIST_INFO_NODE;

FT_STATUS FT_CreateDeviceInfoList(LPDWORD);
FT_STATUS FT_GetDeviceInfoList(FT_DEVICE_LIST_INFO_NODE *, LPDWORD);
FT_STATUS FT_OpenEx(PVOID, DWORD, FT_HANDLE *);
FT_STATUS FT_Close(FT_HANDLE);
FT_STATUS FT_Read(FT_HANDLE, LPVOID, DWORD, LPDWORD);
FT_STATUS FT_Write(FT_HANDLE, LPVOID, DWORD, LPDWORD);
FT_STATUS FT_GetQueueStatus(FT_HANDLE, DWORD *);
FT_STATUS FT_Purge(FT_HANDLE, ULONG);
FT_STATUS FT_SetBaudRate(FT_HANDLE, ULONG);
FT_STATUS FT_SetDataCharacteristics(FT_HANDLE, UCHAR, UCHAR, UCHAR);
FT_STATUS FT_SetTimeouts(FT_HANDLE, ULONG, ULONG);
FT_STATUS FT_SetLatencyTimer(FT_HANDLE, UCHAR);
FT_STATUS FT_ResetDevice(FT_HANDLE);
FT_STATUS FT_ResetPort(FT_HANDLE);

#endif
