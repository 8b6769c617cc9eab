/*
 * Stand-in for the native "MidiDispatcher" library (a serial MIDI device driver that can't be had
 * here): its serial functions, as MidiNativeLibrary binds them through JNA. serialOpen opens the
 * given path and, when it is a terminal (a serial port or a pseudo-terminal), sets it raw at the
 * given baud rate.
 */
#define _DEFAULT_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <termios.h>
#include <unistd.h>

static speed_t speed(int baud) {
    switch (baud) {
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 115200: return B115200;
    default: return B57600;
    }
}

int serialOpen(const char *path, int baud) {
    int fd = open(path, O_RDWR | O_NOCTTY);
    if (fd < 0) return -1;
    struct termios tio;
    if (tcgetattr(fd, &tio) == 0) {
        cfmakeraw(&tio);
        cfsetspeed(&tio, speed(baud));
        tcsetattr(fd, TCSANOW, &tio);
    }
    return fd;
}

void serialClose(int fd) {
    close(fd);
}

/* Waits up to 100 ms; returns the count read, 0 when nothing came, -1 when the port is gone. */
int serialRead(int fd, unsigned char *buffer, int size) {
    struct pollfd p = { fd, POLLIN, 0 };
    int ready = poll(&p, 1, 100);
    if (ready < 0) return errno == EINTR ? 0 : -1;
    if (ready == 0) return 0;
    if (p.revents & POLLNVAL) return -1;
    ssize_t n = read(fd, buffer, size);
    if (n == 0) {
        /* a hung-up or failed port is gone; the end of a plain file: nothing more for now */
        if (p.revents & (POLLHUP | POLLERR)) return -1;
        usleep(100000);
        return 0;
    }
    if (n < 0) return errno == EAGAIN || errno == EINTR ? 0 : -1;
    return (int) n;
}

int serialWrite(int fd, const unsigned char *data, int size) {
    return (int) write(fd, data, size);
}
